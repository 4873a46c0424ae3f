// Stand-in for the SolreVex Studio core: the factory of HTML renderers that an extension registers (none until one does).
package com.solrevex.gui.renderer.html;

import java.util.function.Function;

public enum HTMLRendererRegistry {

	HTML;

	private volatile Function<String, HTMLRenderer> factory;

	public void registerRenderer(Function<String, HTMLRenderer> factory) {
		this.factory = factory;
	}

	/** A renderer showing the given page, or null while no factory is registered. */
	public HTMLRenderer createRenderer(String html) {
		Function<String, HTMLRenderer> current = factory;
		return current == null ? null : current.apply(html);
	}
}
