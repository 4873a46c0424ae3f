package com.solrevex.extension;

import com.solrevex.extension.subset.RepositorySubsetManager;
import com.solrevex.extension.subset.RepositorySubsetMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;

/**
 * Entry point of the repository subset extension.
 */
public final class PluginInitRepositorySubsetSelector {

	/**
	 * One manager instance serves the repository filter, the menu and the final checks, so the
	 * subset picked in the menu is the one the filter applies.
	 */
	private static final RepositorySubsetManager repoSubsetManager = new RepositorySubsetManager();

	private PluginInitRepositorySubsetSelector() {

	}

	/**
	 * Registers the subset parameter and the repository filter.
	 */
	public static void initPlugin() {
		ParameterService.registerParameter(new ParameterTypeString(RepositorySubsetManager.PARAM_LAST_SELECTED_SUBSET,
				"The last shown repository subset"));
		// The filter is registered here, but the manager's repository listener is added only later
		// in initFinalChecks.
		RepositoryManager.getInstance(null).registerRepositoryFilter(repoSubsetManager);
	}

	public static void initPluginManager() {

	}

	/**
	 * Initializes the gui with the {@link MainFrame}
	 *
	 * @param mainFrame
	 *            the main frame
	 */
	public static void initGui(MainFrame mainFrame) {
		new RepositorySubsetMenu(mainFrame, repoSubsetManager);
	}

	/**
	 * Called after everything is initialized; finishes the setup of the subset manager.
	 */
	public static void initFinalChecks() {
		// This is the last init step, so the repository manager is ready when the manager attaches
		// its listener to it.
		repoSubsetManager.finalInit();
	}

}
