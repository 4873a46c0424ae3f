/*
 * Holds the static hooks of the Splunk extension. initPlugin forces TLS 1.2 for the Splunk SDK's
 * HTTP client and registers the Splunk connection configurator, while the GUI, final-check and
 * plugin-manager hooks do nothing. A static initializer runs the jar signature check as soon as
 * the class is loaded, before any hook can be called.
 */
package com.solrevex.extension.splunk;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.splunk.operator.splunk.SplunkConfigurator;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.config.ConfigurationManager;
import com.splunk.HttpService;
import com.splunk.SSLSecurityProtocol;

import java.security.GeneralSecurityException;

/**
 * Plugin init class.
 *
 */
public final class PluginInitSplunk {

	/**
	 * Constructor
	 */
	private PluginInitSplunk() {
		// nothing to do
	}

	public static void initPlugin() {
		// Set globally before any connection exists, so every Splunk Service created later by
		// SplunkConnection.login uses TLS 1.2.
		HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2);

		// register connections
		ConfigurationManager.getInstance().register(new SplunkConfigurator());
	}

	public static void initGui(final MainFrame mainframe) {
		// nothing to do
	}

	public static void initFinalChecks() {
		// nothing to do
	}

	/**
	 * Type id used to look up Splunk connections in the ConfigurationManager; it has the same
	 * value as SplunkConfigurator.TYPE_ID.
	 */
	public static final String SPLUNK = "splunk";

	public static void initPluginManager() {
		// nothing to do
	}

	/**
	 * Verify installation with Jar sigature
	 */
	static {
		verifyInstallation();
	}

	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitSplunk.class, PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked; when called from the static block, this makes loading the class
			// fail.
			throw new RuntimeException(e);
		}
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}
}
