package com.solrevex.extension.awsservices;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.awsservices.connection.AWSConnectionHandler;
import com.solrevex.gui.MainFrame;

/**
 * Class is initialized by SolreVex when the extension is instantiated. The
 * class must contain the {@code initPlugin}, {@code initGui}, {@code
 * initFinalChecks} and {@code initPluginManager} methods.
 */
public final class PluginInitAWSServices {

	private PluginInitAWSServices() {
		// This constructor is hidden, since this utility class must not be
		// instantiated.
	}

	/**
	 * This method is called by SolreVex when the extension is instantiated. It
	 * registers the AWS connection handler.
	 */
	public static void initPlugin() {
		// The handler is registered under its type "AWSServices", which is also the group prefix
		// the operators use to read the access and secret keys.
		ConnectionHandlerRegistry.getInstance().registerHandler(new AWSConnectionHandler());

	}

	/**
	 * SolreVex calls this once the GUI is available; this extension adds nothing to the GUI.
	 */
	public static void initGui(MainFrame mainFrame) {
		// Gui init method.
	}

	/**
	 * Performs some final checks at the end of the initialization.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Initializes the plugins manager.
	 */
	public static void initPluginManager() {
	}
}
