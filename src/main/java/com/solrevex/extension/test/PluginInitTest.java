/*
 * Hooks the test extension into the host application. initPlugin enables the asserters, and
 * initGui adds a test menu with two actions to the main frame, registers the process test view as
 * a dockable and registers a repository action. initFinalChecks, initPluginManager and
 * initPluginTests are empty.
 */
package com.solrevex.extension.test;

import com.solrevex.SolreVex;
import com.solrevex.extension.test.gui.ProcessTestView;
import com.solrevex.extension.test.gui.actions.ExecuteTestAction;
import com.solrevex.extension.test.gui.actions.ExecuteTestFromRepositoryAction;
import com.solrevex.extension.test.gui.actions.StoreExpectedResultsAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceMenu;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionConditionImplStandard;
import com.solrevex.repository.gui.RepositoryTree;

import javax.swing.JMenu;

public class PluginInitTest {

	
	public static void initPlugin() {
		SolreVex.initAsserters();
	}

	public static void initGui(MainFrame mainFrame) {
		JMenu testMenu = new ResourceMenu("test.test");
		testMenu.add(new ExecuteTestAction(mainFrame));
		testMenu.add(new StoreExpectedResultsAction(mainFrame));
		mainFrame.addMenu(-1, testMenu);

		mainFrame.registerDockable(new ProcessTestView());
		// The action is registered by class, not as an instance, with a standard condition built
		// from two class arrays: ProcessEntry and Folder in the first, Repository in the second.
		RepositoryTree.addRepositoryAction(ExecuteTestFromRepositoryAction.class, new RepositoryActionConditionImplStandard(new Class[] { ProcessEntry.class, Folder.class }, new Class[] { Repository.class }), true, false);
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}

	public static void initPluginTests() {
	}

	
}
