package com.solrevex.extension.cta.gui;

import com.solrevex.extension.cta.tools.CallToActionScheduler;
import com.solrevex.gui.renderer.html.HTMLRendererRegistry;

/**
 * Gives the {@link CallToActionScheduler} its way to show a call to action: an HTML renderer of the host's registry
 * (the browser's off-screen renderer, where the browser extension registered it).
 */
public final class CTAVisualizationRegistrar {

	private CTAVisualizationRegistrar() {
		// do not instantiate
	}

	public static void register() {
		CallToActionScheduler.INSTANCE.setVisualization(HTMLRendererRegistry.HTML::createRenderer);
	}
}
