package com.solrevex.extension.projects;

import com.solrevex.extension.projects.custom_action.AddLearnersStructureAction;
import com.solrevex.extension.projects.custom_action.CreateMLOpsProjectStructure;
import com.solrevex.extension.projects.custom_action.CreateProjectStructureAction;
import com.solrevex.extension.projects.custom_action.CreateSimpleProjectStructureAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.CreateFolderAction;

/**
 * Holds only the static hooks the platform calls during startup; the private constructor keeps it
 * from being instantiated.
 */
public final class PluginInitProjects {

	private PluginInitProjects() {
	}

	/**
	 * This method needs to be present to make sure your plugin is loaded by
	 * SolreVex Studio. Simply leave it empty. It is automatically called as soon
	 * as SolreVex is in an uninitialized state. However, the Plugin instances
	 * themselves can depend on Plugin's init method being called before. To achieve
	 * this, use the {@link #initFinalChecks} method.
	 */
	public static void initPlugin() {
	}

	/**
	 * Method to init GUI parts. This method is automatically called before
	 * Operators are initiated but it needs to wait before GUI objects are
	 * initiated.
	 */
	public static void initGui(final MainFrame mainframe) {
		// Each action is inserted after the class given third, so registration order matters: the
		// simple structure action must be registered before the actions anchored on it below.
		RepositoryTree.addRepositoryAction(
					CreateSimpleProjectStructureAction.class,
					new RepositoryActionConditionFolderOnly(),
					CreateFolderAction.class, true, false);

		RepositoryTree.addRepositoryAction(
				CreateProjectStructureAction.class,
				new RepositoryActionConditionFolderOnly(),
				CreateSimpleProjectStructureAction.class, false, false);

		RepositoryTree.addRepositoryAction(
				AddLearnersStructureAction.class,
				new RepositoryActionConditionFolderOnly(),
				CreateProjectStructureAction.class, false, false);
		
		// Shares the anchor of the learners action above, so both sit after the full project
		// structure action.
		RepositoryTree.addRepositoryAction(
				CreateMLOpsProjectStructure.class,
				new RepositoryActionConditionFolderOnly(),
				CreateProjectStructureAction.class, false, false);
	}

	/**
	 * This method is automatically called directly before the solreVex is launched.
	 * It should therefore be used as "wrap-up" method, and not introduce
	 * any side-effects.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Here it is possible to initiate plugin managers and hook them into
	 * SolreVex, i.e. if your plugin can download additional resources. Will be
	 * called by SolreVex at the right time to not interfere with its ongoing
	 * boot process.
	 */
	public static void initPluginManager() {
	}

}
