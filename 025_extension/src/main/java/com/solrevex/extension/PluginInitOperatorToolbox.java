package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

/**
 * Collection of initialization hooks for the whole plugin.
 */
public final class PluginInitOperatorToolbox {

	/**
	 * Only static hooks live here; the private constructor keeps the class from being
	 * instantiated.
	 */
	private PluginInitOperatorToolbox() {}

	public static void initPlugin() {
		// nothing to do
	}

	public static void initGui(MainFrame mainframe) {
		// nothing to do
	}

	public static void initFinalChecks() {
		// nothing to do
	}

	public static void initPluginManager() {
		// nothing to do
	}

}
