/*
 * Holds four empty static hooks and a private constructor, so the class cannot be instantiated and
 * calling any hook has no effect.
 */
package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

public final class PluginInitSharePointConnector {


	private PluginInitSharePointConnector(){

	}

	public static void initPlugin() {
	}

	public static void initGui(MainFrame mainframe) {
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}

}
