package com.solrevex.extension.sharepoint;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.sharepoint.connection.SharepointConnectionHandler;
import com.solrevex.extension.sharepoint.gui.SharepointConnectionGUIProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class PluginInitSharepointConnector {

    /**
     * Filled by initPlugin and read by initGui, so initPlugin has to run first or initGui meets a
     * null list.
     */
    private static List<Pair<ConnectionHandler, Supplier<? extends ConnectionGUIProvider>>> handlers;

    private PluginInitSharepointConnector() {
    } // not needed, as we have only static methods

    /**
     * Creates the connection handlers together with their GUI provider suppliers and registers the handlers.
     */
    public static void initPlugin() {
        handlers = new ArrayList<>();
        // The GUI provider is kept as a supplier, so it is only instantiated when initGui runs and
        // not during plugin init.
        handlers.add(new Pair<>(new SharepointConnectionHandler(), SharepointConnectionGUIProvider::new));
        handlers.forEach(handler -> ConnectionHandlerRegistry.getInstance().registerHandler(handler.getFirst()));
    }

    /**
     * Registers a GUI provider for the type of each connection handler.
     *
     * @param mainframe
     *            The solrevex {@link MainFrame}.
     */
    public static void initGui(final MainFrame mainframe) {
        // Each GUI provider is registered under its handler's type, here "cloud-sharepoint".
        handlers.forEach(handler -> ConnectionGUIRegistry.INSTANCE.registerGUIProvider(handler.getSecond().get(), handler.getFirst().getType()));
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }
}
