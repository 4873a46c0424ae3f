/*
 * Plugin hooks for the migration extension, held by a class that cannot be instantiated. Class
 * initialization first verifies the jars of the license manager's class and three other classes.
 * Only initGui does work: it adds CloudUploadAction to the repository tree context menu and then
 * registers the configuration settings parameters. The other hooks are empty.
 */
package com.solrevex.extension.saas_migration;

import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migrationgui.CloudUploadAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.gui.RepositoryTree;

import java.security.GeneralSecurityException;

public final class PluginInitSaaSMigration {

	static {
		// Runs once, on first use of the class and before any hook. A verification failure is
		// rethrown unchecked, which makes class initialization fail.
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitSaaSMigration.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private PluginInitSaaSMigration() {
		// Do not initialize this
	}

	public static void initPlugin() {
	}

	public static void initGui(MainFrame mainframe) {
		// add the upload action to the repository tree context menu for a single repository or non-folder entry
		RepositoryTree.addRepositoryAction(CloudUploadAction.class, list -> {
			if (list.size() != 1) {
				return false;
			}
			Entry entry = list.get(0);
			// Repository is tested first, so a repository passes whatever the Folder test below
			// would say.
			if (entry instanceof Repository) {
				return true;
			}
			return !(entry instanceof Folder);
		}, false, false);
		ConfigReader.registerSettingsParameters();
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}
}
