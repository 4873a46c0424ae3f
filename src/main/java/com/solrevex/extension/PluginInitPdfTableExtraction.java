/*
 * Static lifecycle hooks for the PDF table extraction extension: the class cannot be instantiated,
 * and each of its four hooks has an empty body.
 */
package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

/** PdfTableExtraction extension initialization class */
public final class PluginInitPdfTableExtraction {

	private PluginInitPdfTableExtraction() {}
	
	public static void initPlugin() {
	}

	// Plugin GUI
	public static void initGui(final MainFrame mainFrame) {

	}

    public static void initFinalChecks() {
	}

	public static void initPluginManager() {

	}

}
