/*
 * Hooks the host calls at the stages of loading the extension; only initPlugin and initGui act,
 * and the last two are left empty.
 */
package com.solrevex.extension.smb;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.extension.smb.connection.SMBConnectionHandler;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.gui.MainFrame;

/**
 * The SMB extension's init: registers the handler of the {@code smb:ntlm} connection type and its edit dialog.
 */
public final class PluginInitSMB {

	private PluginInitSMB() {
	}

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(new SMBConnectionHandler());
	}

	public static void initGui(MainFrame mainframe) {
		// Registered under SmbConstants.TYPE, the same type the handler reports, so connections of
		// that type open in the default dialog.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DefaultConnectionGUIProvider(), SmbConstants.TYPE);
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
