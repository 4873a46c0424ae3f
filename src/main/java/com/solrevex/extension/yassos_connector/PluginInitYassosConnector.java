/*
 * Static hooks for the host on start: initPlugin registers the account handler so connections of
 * its type can be created, validated and tested, and initGui attaches the default edit dialog to
 * that same type; the remaining hooks do nothing.
 */
package com.solrevex.extension.yassos_connector;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.gui.MainFrame;

/**
 * The object-store connector's init: registers the handler of its connection type and its edit dialog.
 */
public final class PluginInitYassosConnector {

	private PluginInitYassosConnector() {
	}

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(new YassosAccountHandler());
	}

	public static void initGui(MainFrame mainframe) {
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DefaultConnectionGUIProvider(), YassosAccountHandler.TYPE);
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
