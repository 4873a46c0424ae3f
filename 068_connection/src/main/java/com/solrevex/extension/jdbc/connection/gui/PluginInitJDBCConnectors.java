package com.solrevex.extension.jdbc.connection.gui;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.gui.MainFrame;

/** Registers the generic JDBC connection type: its handler and its edit dialog. */
public final class PluginInitJDBCConnectors {

	private PluginInitJDBCConnectors() {}

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(JDBCConnectionHandler.INSTANCE);
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(JDBCConnectionGUI::new, JDBCConnectionHandler.INSTANCE.getType());
	}

	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}
}
