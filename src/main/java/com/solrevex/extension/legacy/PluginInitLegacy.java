package com.solrevex.extension.legacy;

import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.legacy.operator.io.AttributeConstructionsWriter;
import com.solrevex.extension.legacy.operator.io.AttributeWeightsWriter;
import com.solrevex.extension.legacy.operator.io.GNUPlotOperator;
import com.solrevex.extension.legacy.operator.io.ParameterSetWriter;
import com.solrevex.extension.legacy.operator.io.PerformanceWriter;
import com.solrevex.extension.legacy.operator.io.ThresholdWriter;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * This is the entry point for the legacy extension. Contains methods called on various stages of startup to link the extension to SolreVex Studio.
 *
 * @see com.solrevex.SolreVex
 */
public final class PluginInitLegacy {

	// verify the jars of the license handling, the core and the extension classes before use
	static {
		try {
			// The license classes are taken from the live instances, so the check covers whichever
			// implementations are registered at runtime. It runs once, when the class is loaded,
			// before initPlugin or any other entry point is called.
			JarVerifier.verify(new Class<?>[] { StudioConstraintsManager.getInstance().getClass(),
					LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class, PluginInitLegacy.class });
		} catch (GeneralSecurityException e) {
			// A static initializer cannot throw a checked exception, so a failed verification is
			// rethrown unchecked. This makes class initialization fail, so no method of this class
			// can run once the check has failed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hidden constructor.
	 */
	private PluginInitLegacy() {}

	/**
	 * This method must be implemented in order to execute certain methods during the start up of
	 * SolreVex Studio.
	 */
	public static void initPlugin() {

		// Only the six operator classes listed here are added to ResultWarningPreventionRegistry.
		ResultWarningPreventionRegistry.addOperatorClass(AttributeWeightsWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(AttributeConstructionsWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(PerformanceWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(ParameterSetWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(ThresholdWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(GNUPlotOperator.class);
	}

	/**
	 * This method must be implemented to register new GUI elements of the plugin.
	 */
	public static void initGui(MainFrame mainframe) {
		// no GUI
	}

	/**
	 * This method must be implemented to register checks that will be performed when the SolreVex
	 * Studio process has stopped, but no plugins have been unloaded yet.
	 */
	public static void initFinalChecks() {}

	/**
	 * This method must be implemented to register additional extension specific enabled state checks
	 * of the plugin manager.
	 */
	public static void initPluginManager() {

	}

	/**
	 * Tells whether the about box should offer access to the sources of libraries contained in this
	 * extension. This extension returns {@code false}.
	 */
	public static Boolean showAboutBox() {
		return false;
	}
}
