package com.solrevex.extension.sasconnector;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Initializer for the extension.
 */
public final class PluginInitSASConnector {

	/**
	 * Static holder for the extension's lifecycle hooks, so it is never instantiated.
	 */
	private PluginInitSASConnector() {}

	public static void initPlugin(){
	}

	/**
	 * @param mainframe
	 *            The Mainframe
	 */
	public static void initGui(final MainFrame mainframe) {}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}

	/** Verifies that the jars of the license manager and the core classes are not manipulated. */
	public static void verifyInstallation() {
		try {
			// Covers the active license manager implementation, the core, this extension and the
			// Professional extension.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitSASConnector.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// Rethrown unchecked so a failed verification aborts the caller.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tells whether SolreVex should display a SAS root node in the GUI.
	 */
	public static Boolean useExtensionTreeRoot() {
		// False means no SAS root node is shown.
		return false;
	}

}
