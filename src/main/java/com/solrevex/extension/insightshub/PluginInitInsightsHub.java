package com.solrevex.extension.insightshub;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.insightshub.connection.InsightsConnectionConfigurator;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Entry point of the extension: registers the connection type cloud-insights. The operators check the installation
 * (see {@link #verifyInstallation()}) when their base class loads.
 */
public final class PluginInitInsightsHub {

	private PluginInitInsightsHub() {
	}

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(new InsightsConnectionConfigurator());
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

	/**
	 * Verifies the signature of the studio's and the extension's code; a failed check is rethrown unchecked.
	 */
	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitInsightsHub.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}
}
