package com.solrevex.extension;

import com.solrevex.gui.MainFrame;

/**
 * Implements various initialization hooks run when SolreVex Studio starts. This class is
 * <strong>never</strong> instantiated and is therefore <strong>NOT</strong> a singleton.
 */
public final class PluginInitSmile {

	/**
	 * Initializes the plugin. A plugin with operators should not initialize those in this hook
	 * because this is called when the operator registry has not read in the xml files, yet.
	 */
	public static void initPlugin() {
	}

	/**
	 * Initializes the GUI including menus.
	 */
	public static void initGui(final MainFrame mainframe) {
	}

	/**
	 * Runs the final checks as a last step of the initialization. For example, if extensions are mutually dependent, they
	 * can check from here if all dependent plugins are installed. If a check fails, an {@link Exception} should be
	 * thrown, it will be caught by the startup routine in order to continue.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Runs some additions to the plugin initialization.
	 */
	public static void initPluginManager() {
	}

	/** Static access only, do NOT instantiate. */
	private PluginInitSmile() {}
}
