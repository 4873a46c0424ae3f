/*
 * Registers the Hive connection handler when the plugin starts and its connection dialog when the
 * GUI starts; the remaining hooks do nothing.
 */
package com.solrevex.extension.hive;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.hive.operator.HiveConfigurator;
import com.solrevex.extension.hive.operator.HiveConnectionGui;
import com.solrevex.gui.MainFrame;

/**
 * The Hive connector's hooks: the "hive" connection type and its dialog.
 */
public final class PluginInitHive {

	/**
	 * One shared configurator, so the dialog is registered under the same type that the handler
	 * registered.
	 */
	private static final HiveConfigurator HIVE = new HiveConfigurator();

	private PluginInitHive() {
	}

	public static void initPlugin() {
		ConnectionAdapterHandler.registerHandler(HIVE);
	}

	public static void initGui(MainFrame mainframe) {
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(HiveConnectionGui::new, HIVE.getType());
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
