package com.solrevex.extension.piweb;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.piweb.connection.WebApiConnectionHandler;
import com.solrevex.extension.piweb.operator.ParameterTypeTimeString;
import com.solrevex.extension.piweb.ui.TimeStringCellEditor;
import com.solrevex.extension.piweb.ui.WebAPIConnectionGUIProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.ParameterService;

/**
 * Called by plugin loader to initialize PI Web API connector.
 *
 */
public final class PluginInitPIWebConnector {
	/**
	 * REST method call logging property.
	 */
	public static final String PROPERTY_HTTP_LOGGING = "solrevex.pi_web.enable_http_logging";

	/**
	 * Only static entry points are used, so instances are blocked.
	 */
	private PluginInitPIWebConnector() {
		// all methods are static!
	}

	/**
	 * Initialize the plugin.
	 */
	public static void initPlugin() {
		// Adds the HTTP logging switch as a setting, off by default, before the connection handler
		// is registered.
		ParameterService.registerParameter(new ParameterTypeBoolean(PROPERTY_HTTP_LOGGING, "", false));
		ConnectionHandlerRegistry.getInstance().registerHandler(new WebApiConnectionHandler());
	}

	/**
	 * @param ui the GUI element to update
	 */
	public static void initGui(final MainFrame ui) {
		// Registers the connection GUI for connections of type "piweb:apiconnection".
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new WebAPIConnectionGUIProvider(), "piweb:apiconnection");
		// Parameters of type ParameterTypeTimeString are edited with the time string editor in
		// property panels.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeTimeString.class, TimeStringCellEditor.class);

	}

	/**
	 * Do nothing.
	 */
	public static void initFinalChecks() {
		// Nothing to do
	}

	/**
	 * Do nothing.
	 */
	public static void initPluginManager() {
		// Nothing to do
	}
}
