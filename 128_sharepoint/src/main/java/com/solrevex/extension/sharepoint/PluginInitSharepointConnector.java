package com.solrevex.extension.sharepoint;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.sharepoint.connection.SharepointConnectionHandler;
import com.solrevex.extension.sharepoint.constants.SharepointConstants;
import com.solrevex.gui.MainFrame;

/**
 * This is the entry point into the plugin
 *
 */
public final class PluginInitSharepointConnector {

    private PluginInitSharepointConnector() {
    }

    /**
     * Called by the solrevex framework when the plugin is initialized and registers a SharepointConnectionHandler to the environment
     */
    public static void initPlugin() {
        // Registers the handler so connections of type SharepointConstants.TYPE can be created,
        // validated and tested.
        ConnectionHandlerRegistry.getInstance().registerHandler(new SharepointConnectionHandler());
    }

    /**
     * This is called by the Solrevex framework in the gui and registers the needed GUI elements for the plugin
     */
    public static void initGui(final MainFrame mainframe) {
        // The GUI provider is keyed by the same TYPE string the handler returns from getType(), so
        // the two must stay equal.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DefaultConnectionGUIProvider(), SharepointConstants.TYPE);
    }

    /**
     * Framework hook with nothing to set up for this plugin.
     */
    public static void initPluginManager() {
    }

    public static void initFinalChecks() {
        // does nothing
    }

}
