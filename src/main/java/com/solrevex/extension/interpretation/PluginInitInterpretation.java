package com.solrevex.extension.interpretation;

import com.solrevex.gui.MainFrame;

/**
 * Gets called during start up. Perform apiPluginInit here if necessary.
 *
 */
public final class PluginInitInterpretation {

    /**
     * Holds only static hooks, so it is never instantiated.
     */
    private PluginInitInterpretation() {

    }


    /**
     * This method is called upon plugin initialization. It is called very early, right after plugin loading.
     * GUI initialization is not complete yet, so do not use methods from {@link com.solrevex.gui.MainFrame} yet.
     */
    public static void initPlugin() {

    }

    /**
     * Receives the main frame; the body is empty, so nothing is added to the GUI.
     */
    public static void initGui(final MainFrame mainframe) {

    }


    /**
     * This method is called after all apiPluginInits are called. It can be used to perform checks on conditions previously set up
     * by apiPluginInits.
     */
    public static void initFinalChecks() {

    }


    public static void initPluginManager() {

    }

}
