/*
 * Adds the Custom Operator Creator's menu actions, its repository handling for "cusop" and
 * "cusext" entries and a repository tree action when the GUI starts, and links to the plugin with
 * extension id "rmx_ide2rm" when the plugin manager runs. Loading the class runs jar verification
 * first, so a verification failure stops every method here from running. The only shared state is
 * ide2rmPresent, which initPluginManager sets and isIDE2RMPresent reads.
 */
package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.extension.processdefined.extension.CreateCustomExtension;
import com.solrevex.extension.processdefined.actions.CreateTemporaryOperatorAction;
import com.solrevex.extension.processdefined.actions.OpenCustomExtensionCallback;
import com.solrevex.extension.processdefined.actions.OpenCustomOperatorCallback;
import com.solrevex.extension.processdefined.actions.RepositoryActionConditionCusOpOnly;
import com.solrevex.extension.processdefined.actions.SaveAsCustomOperator;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.gui.IconProvider;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.FilesystemRepositoryUtils;
import com.solrevex.tools.plugin.Plugin;

import ide2rm.rmx.util.Compatibility;

import java.security.GeneralSecurityException;

/**
 * Class for managing the initialization of the Custom Operator Creator extension.
 *
 */
public final class PluginInitCustomOperatorCreator {

	/**
	 * Studio version required for color support in the Custom Operator Creator
	 */
	public static final VersionNumber COLOR_SUPPORT_STUDIO_VERSION = new VersionNumber(11, 0, 999);
	/**
	 * Lowest version of the "rmx_ide2rm" plugin that initPluginManager accepts before linking to
	 * it.
	 */
	private static final VersionNumber MINIMUM_IDE2RM_VERSION = new VersionNumber(1, 1, 999);

	// init jar verifier
	static {
		// Runs once, when the class is initialized; the listed classes are passed to
		// JarVerifier.verify together.
		try {
			JarVerifier.verify(new Class<?>[]{LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class, PluginInitCustomOperatorCreator.class});
		} catch (GeneralSecurityException e) {
			// Wrapping the checked exception makes class initialization fail, so any later use of
			// this class throws instead of running unverified.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stays false unless every check in initPluginManager passes.
	 */
	private static boolean ide2rmPresent = false;

	private PluginInitCustomOperatorCreator() {
		// Nothing to do
	}

	/**
	 * See {@link Plugin#declaresInitFunction()}
	 */
	public static void initPlugin() {
	}

	/**
	 * See {@link Plugin#declaresGuiInitFunction()}
	 *
	 */
	public static void initGui(MainFrame mainframe) {
		mainframe.getFileMenu().add(new SaveAsCustomOperator(mainframe));
		mainframe.getExtensionsMenu().add(new CreateCustomExtension());

		// Opening a repository entry with suffix "cusop" goes to OpenCustomOperatorCallback, and
		// the entry gets the palette icon.
		OpenBinaryEntryActionRegistry.getInstance().registerCallback("cusop", new OpenCustomOperatorCallback());
		RepositoryEntryIconRegistry.getInstance().registerCallback("cusop", new IconProvider() {
			@Override
			public String getIconName() {
				return "painters_palette.png";
			}
		});
		// The suffix is also passed to FilesystemRepositoryUtils.addTextualDiffSuffix; "cusext"
		// below gets the same three registrations with its own open callback.
		FilesystemRepositoryUtils.addTextualDiffSuffix("cusop");

		OpenBinaryEntryActionRegistry.getInstance().registerCallback("cusext", new OpenCustomExtensionCallback());
		RepositoryEntryIconRegistry.getInstance().registerCallback("cusext", new IconProvider() {
			@Override
			public String getIconName() {
				return "painters_palette.png";
			}
		});
		FilesystemRepositoryUtils.addTextualDiffSuffix("cusext");


		// The action is offered in the repository tree only where
		// RepositoryActionConditionCusOpOnly holds.
		RepositoryTree.addRepositoryAction(CreateTemporaryOperatorAction.class, new RepositoryActionConditionCusOpOnly(), true, false);
	}

	/**
	 * See {@link Plugin#declaresFinalCheckFunction()}
	 */
	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
		// Three nested checks must all pass: the plugin is installed, its version is at least
		// MINIMUM_IDE2RM_VERSION, and this extension's own plugin is found. If the version is
		// below the minimum, nothing changes and isIDE2RMPresent keeps returning false.
		Plugin ide2rmPlugin = Plugin.getPluginByExtensionId("rmx_ide2rm");
		if (ide2rmPlugin != null) {
			VersionNumber actualVersion = new VersionNumber(ide2rmPlugin.getVersion());
			if (actualVersion.isAtLeast(MINIMUM_IDE2RM_VERSION)) {
				Plugin customOperatorExt = Plugin.getPluginForClass(PluginInitCustomOperatorCreator.class);
				if (customOperatorExt != null) {
					// Adding the dependency to this extension's class loader comes before the
					// Compatibility call and before the flag is set.
					customOperatorExt.getClassLoader().addDependency(ide2rmPlugin);
					Compatibility.getDefault().setMainFrame(SolreVexGUI.getMainFrame());
					ide2rmPresent = true;
				}
			}
		}
	}

	public static boolean isIDE2RMPresent() {
		return ide2rmPresent;
	}
}
