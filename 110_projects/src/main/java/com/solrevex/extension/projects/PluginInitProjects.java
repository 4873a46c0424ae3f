/*
 * Static plugin entry points for the projects extension; only the GUI stage does work, adding
 * three project actions to the repository tree, while the other hooks are empty.
 */
package com.solrevex.extension.projects;

import com.solrevex.extension.projects.custom_action.AddLearnersStructureAction;
import com.solrevex.extension.projects.custom_action.CreateProjectStructureAction;
import com.solrevex.extension.projects.custom_action.CreateSimpleProjectStructureAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.CreateFolderAction;

public final class PluginInitProjects {

	private PluginInitProjects() {}
	
	public static void initPlugin() {

	}
	
	/**
	 * Each registration passes the action class added just before it, starting from
	 * CreateFolderAction, so the simple-project, full-project and learner actions are chained in
	 * that order; all three use RepositoryActionConditionFolderOnly.
	 */
	public static void initGui(final MainFrame mainFrame) {
		RepositoryTree.addRepositoryAction(CreateSimpleProjectStructureAction.class, new RepositoryActionConditionFolderOnly(),
				CreateFolderAction.class, true, false);
		RepositoryTree.addRepositoryAction(CreateProjectStructureAction.class, new RepositoryActionConditionFolderOnly(),
				CreateSimpleProjectStructureAction.class, false, false);
		RepositoryTree.addRepositoryAction(AddLearnersStructureAction.class, new RepositoryActionConditionFolderOnly(),
				CreateProjectStructureAction.class, false, false);

	}
	
	
	public static void initFinalChecks() {}
	
	
	public static void initPluginManager() {}
}
