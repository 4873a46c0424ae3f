package com.solrevex.extension.blending;

import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.blending.attributes.SetRoleQuickFix;
import com.solrevex.extension.blending.operator.pivot.PivotPreprocessingModel;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.ports.quickfix.QuickFixSupplier;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;

import java.security.GeneralSecurityException;

public final class PluginInitBlending {

	static {
		// Runs once when the class is loaded, before any of the static entry points below can
		// execute, and passes these classes to JarVerifier.verify.
		try {
			JarVerifier.verify(StudioConstraintsManager.getInstance().getClass(),
					LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitBlending.class);
		} catch (GeneralSecurityException e) {
			// Rethrowing unchecked makes class initialization fail, so a verification failure
			// stops this class from loading instead of being swallowed.
			throw new RuntimeException(e);
		}
	}

	private PluginInitBlending() {
		// do not initialize
	}

	/**
	 * Defines what happens when SolreVex Studio is started.
	 */

	public static void initPlugin() {
		// Registered at startup so the supplier can create SetRoleQuickFix instances through the
		// constructor reference.
		QuickFixSupplier.registerQuickFixSupplier(SetRoleQuickFix::new);
		// Lets the JSON resolver handle stored PivotPreprocessingModel objects.
		JsonStorableIOObjectResolver.INSTANCE.register(PivotPreprocessingModel.class);
	}

	/**
	 * This function is called after all extensions have been initialized.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * This method indicates if the "About" box should be shown by default.
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Defines an extension tree, on which its sub-elements are shown.
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	/**
	 * Defines what happens when the SolreVex Studio GUI is started.
	 */
	public static void initGui(MainFrame mainframe) {}

	/**
	 * Defines what happens when the Plugin Development Kit is started.
	 */
	public static void initPluginManager() {}

}
