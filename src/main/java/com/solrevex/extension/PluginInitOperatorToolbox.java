/*
 * Plugin start-up hooks: initPlugin registers one process XML filter and two connection handlers
 * with their global registries, while the GUI, final-check and plugin-manager hooks do nothing.
 */
package com.solrevex.extension;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.operator.text_processing.modelling.sentiment.connections.FendedexConnectionHandler;
import com.solrevex.extension.operator.text_processing.modelling.sentiment.connections.MeaningCloudHandler;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.gui.MainFrame;
import com.solrevex.io.process.ProcessXMLFilterRegistry;

/**
 * Collection of initialization hooks for the whole plugin.
 */
public final class PluginInitOperatorToolbox {

	/**
	 * Private constructor; only the static hooks are meant to be used.
	 */
	private PluginInitOperatorToolbox() {}

	public static void initPlugin() {
		// Registering the filter here makes it take part in reading and writing process XML once
		// the plugin loads.
		ProcessXMLFilterRegistry.registerFilter(new ParameterReplacementProcessXMLFilter());
		ConnectionHandlerRegistry.getInstance().registerHandler(new FendedexConnectionHandler());
		ConnectionHandlerRegistry.getInstance().registerHandler(new MeaningCloudHandler());
	}

	public static void initGui(MainFrame mainframe) {
		// nothing to do
	}

	public static void initFinalChecks() {
		// nothing to do
	}

	public static void initPluginManager() {
		// nothing to do
	}

}
