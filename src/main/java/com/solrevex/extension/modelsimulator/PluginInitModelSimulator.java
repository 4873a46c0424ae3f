package com.solrevex.extension.modelsimulator;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

import javax.swing.JFrame;

/**
 * Only the installation check of the model simulator's init (078's), which the explain predictions operator runs in
 * its static block. It stands here until the model simulator's init itself is built; then this file goes.
 */
public final class PluginInitModelSimulator {

	public static final String PERSPECTIVE_NAME_TURBO_PREPARATION = "turbo_prep";

	private static JFrame mainApplicationFrame;
	private static com.solrevex.extension.modelsimulator.preparation.DataPreparationPanel turboPreparationPanel;
	private static com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel modelWizardPanel;

	private PluginInitModelSimulator() {
	}

	public static JFrame getMainApplicationFrame() {
		return mainApplicationFrame;
	}

	public static void setMainApplicationFrame(JFrame newMainApplicationFrame) {
		mainApplicationFrame = newMainApplicationFrame;
	}

	/** The Turbo Prep panel that the init's initGui builds. */
	public static com.solrevex.extension.modelsimulator.preparation.DataPreparationPanel getDataPreparationPanel() {
		return turboPreparationPanel;
	}

	/** The Auto Model panel that the init's initGui builds. */
	public static com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel getModelWizardPanel() {
		return modelWizardPanel;
	}

	static {
		verifyInstallation();
	}

	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitModelSimulator.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
