package com.solrevex.extension.admin;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.admin.connection.AIHubConnectionHandler;
import com.solrevex.extension.admin.connection.RTSAConnectionHandler;
import com.solrevex.extension.admin.gui.AIHubConnectionGUIProvider;
import com.solrevex.extension.admin.gui.RTSAConnectionGUIProvider;
import com.solrevex.gui.MainFrame;

/**
 * RMX-Admin plugin for SolreVex Studio.
 *
 */
public final class PluginInitAdminTools {
	private PluginInitAdminTools() {
		// Prevent instantiation as a utility holder class
	}

	/**
	 * This method is called by SolreVex during the splash screen.
	 */
	public static void initPlugin() {

		// Handlers are registered during the splash screen so connections of both types can be
		// resolved before any GUI exists.
		ConnectionHandlerRegistry.getInstance().registerHandler(new AIHubConnectionHandler());
		ConnectionHandlerRegistry.getInstance().registerHandler(new RTSAConnectionHandler());

	}

	/**
	 * This method is called by SolreVex when the GUI is fully initialized.
	 */
	public static void initGui(MainFrame mainframe) {
		// GUI providers are keyed by the handler's type string, so they attach to the handlers
		// registered in initPlugin only if those types match.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new RTSAConnectionGUIProvider(),
				RTSAConnectionHandler.getInstance().getType());
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new AIHubConnectionGUIProvider(),
				AIHubConnectionHandler.getInstance().getType());
	}

	/**
	 * This method can be used for last checks after all plugins are initialized.
	 */
	public static void initFinalChecks()
	{}

	/**
	 * This method is called by SolreVex when initializing the plugin manager.
	 */
	public static void initPluginManager()
	{}

}
