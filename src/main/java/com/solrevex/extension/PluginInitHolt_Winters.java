package com.solrevex.extension;

import com.solrevex.gui.MainFrame;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.resource.ResourceRepository;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;

public final class PluginInitHolt_Winters {

    private PluginInitHolt_Winters() {
        // empty private constructor
    }

    /**
     * Initializes the plugin.
     */
    public static void initPlugin() {
        // Registers this extension's class loader and package path as a resource source, so
        // resources bundled under that path can be found by lookups through Tools.
        Tools.addResourceSource(new ResourceSource(PluginInitHolt_Winters.class.getClassLoader(), "com/solrevex/extension/"));
        // Exposes the bundled resources as a repository named TimeSeries_Data, which the next line
        // adds to the global repository manager.
        Repository repository = new ResourceRepository("TimeSeries_Data", "TimeSeries_Data" ,false, false);
        RepositoryManager.getInstance(null).addRepository(repository);
    }

    /**
     * Method to register further stuff to the GUI.
     */
    public static void initGui(MainFrame mainframe) {

    }

    /**
     * Hook for final checks after all extensions are loaded.
     */
    public static void initFinalChecks() {

    }

    /**
     * Hook for the plugin manager initialization.
     */
    public static void initPluginManager() {

    }

}
