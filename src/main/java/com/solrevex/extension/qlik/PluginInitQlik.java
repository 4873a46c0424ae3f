/*
 * Holds the extension's startup hooks, most of which are empty; the GUI hook registers the Qlik
 * writer operator with the result-warning prevention registry. Loading the class runs the jar
 * verification in its static block, so a failed check surfaces as an ExceptionInInitializerError
 * before any hook can be called.
 */
package com.solrevex.extension.qlik;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.qlik.operator.io.qlik.QlikWriterOperator;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

public final class PluginInitQlik {
	static {
		verifyInstallation();
	}

	private PluginInitQlik() {}

	public static void initPlugin() {}

	public static void initGui(final MainFrame mainframe) {
		ResultWarningPreventionRegistry.addOperatorClass(QlikWriterOperator.class);
	}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}

	/**
	 * Verifies the jars of the license manager, SolreVex and the extension.
	 */
	public static void verifyInstallation() {
		try {
			JarVerifier.verify(new Class[] {LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitQlik.class, PluginInitProfessional.class});
		} catch (GeneralSecurityException e) {
			// A checked verification failure is rethrown unchecked so it can escape the static
			// initializers that call this method.
			throw new RuntimeException(e);
		}
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}
