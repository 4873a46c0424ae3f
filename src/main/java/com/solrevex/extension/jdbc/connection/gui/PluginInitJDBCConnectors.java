/*
 * Startup hooks for the generic JDBC connection type; only initPlugin registers anything, and the
 * other hooks are empty.
 */
package com.solrevex.extension.jdbc.connection.gui;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.gui.MainFrame;
import com.solrevex.tools.I18N;

import java.util.ResourceBundle;

/** Registers the generic JDBC connection type: its texts, its handler and its edit dialog. */
public final class PluginInitJDBCConnectors {

	private PluginInitJDBCConnectors() {}

	public static void initPlugin() {
		// The GUI bundle is registered before the handler and its dialog, and the dialog provider
		// is keyed by the handler's type so the two match.
		I18N.registerGUIBundle(ResourceBundle.getBundle("com.solrevex.extension.jdbc.resources.i18n.GUIJDBC"));
		ConnectionHandlerRegistry.getInstance().registerHandler(JDBCConnectionHandler.INSTANCE);
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(JDBCConnectionGUI::new, JDBCConnectionHandler.INSTANCE.getType());
	}

	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}
}
