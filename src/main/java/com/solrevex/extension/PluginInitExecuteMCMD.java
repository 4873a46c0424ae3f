/*
 * Static plugin setup hooks that each return at once, so calling them in any order changes
 * nothing.
 */
package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

/**
 * Extension initializer whose hooks intentionally do nothing.
 */
public final class PluginInitExecuteMCMD {

	/**
	 * Private and empty, so the class cannot be instantiated.
	 */
	private PluginInitExecuteMCMD() {
		
	}

	public static void initPlugin() {
		return;
	}

	/**
	 * The passed frame is never read.
	 */
	public static void initGui(final MainFrame mainframe) {
		return;
	}

	public static void initFinalChecks() {
		return;
	}

	public static void initPluginManager() {
		return;
	}
	
}
