/*
 * Offers static plugin hooks that first verify, via JarVerifier, the jars of five license and
 * plugin classes; the hooks then do nothing and both queries return false.
 */
package com.solrevex.extension.utility;

import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

public final class PluginInitUtility {

	static {
		// Runs once, at class initialization, so the first hook call triggers verification.
		try {
			// verifies the jars that contain these classes
			JarVerifier.verify(
					StudioConstraintsManager.getInstance().getClass(),
					LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitProfessional.class,
					PluginInitUtility.class);
		} catch (GeneralSecurityException e) {
			// An unchecked exception here surfaces as ExceptionInInitializerError, leaving the
			// class unusable.
			throw new RuntimeException(e);
		}
	}

	private PluginInitUtility() {
	}


	public static void initPlugin() {
		// do nothing
	}

	public static void initGui(final MainFrame mainframe) {
		// do nothing
	}

	public static void initFinalChecks() {
		// do nothing
	}

	public static void initPluginManager() {
		// do nothing
	}

	public static Boolean showAboutBox() {
		return false;
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}
