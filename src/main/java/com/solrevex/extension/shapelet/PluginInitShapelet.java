package com.solrevex.extension.shapelet;

import com.solrevex.gui.MainFrame;

/**
 * This class is used to perform initialization tasks of your plugin. The methods of this class are
 * the minimum set of methods that must be implemented.
 */
public final class PluginInitShapelet {

	private PluginInitShapelet() {}

	/**
	 * Entry points called by the platform at startup; this extension needs no setup, so all are
	 * empty.
	 */
	public static void initPlugin() {}

	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}

}
