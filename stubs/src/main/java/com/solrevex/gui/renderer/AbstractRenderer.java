// Stand-in for the SolreVex Studio core: base class of renderers.
package com.solrevex.gui.renderer;

public abstract class AbstractRenderer implements Renderer {

	@Override
	public String toString() {
		return getName();
	}
}
