package com.solrevex.extension.solrevex_sklearn;

import com.solrevex.gui.MainFrame;

/**
 * Initialization hooks of the extension, called by SolreVex while loading the plugin.
 */
public final class PluginInit {

    /**
     * Private so this holder of static initialization hooks cannot be instantiated; every hook
     * body is empty.
     */
    private PluginInit() {}


    /**
     * Called by SolreVex when the extension is being initialized.
     */
    public static void initPlugin() {

    }

    /**
     * Called by SolreVex's plugin manager during initialization.
     */
    public static void initPluginManager() {
    }

    /**
     * Called by SolreVex to initialize the extension's GUI components.
	 */
	public static void initGui(MainFrame mf) {

	}
	/**
     * Called after the initialization of all plugins is complete.
	 */
	public static void initFinalChecks() {
		
	}
}
