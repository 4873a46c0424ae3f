package com.solrevex.extension.subset;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.repository.gui.RepositoryBrowser;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The GUI component to manage the repository subset selection in the main repository browser.
 *
 */
public class RepositorySubsetMenu {

	/**
	 * Static, so all menus share them. Both are rebuilt each time a popup opens.
	 */
	private static ButtonGroup workspaceMenuGroup = new ButtonGroup();
	private static Map<String, JMenuItem> buttonMap = new HashMap<>();

	/**
	 * Creates a new {@link RepositorySubsetMenu} instance that modifies the given repositoryBrowser to show a list of
	 * all repository subsets and an entry to open the subset management dialog.
	 *
	 *
	 * @param mainFrame
	 *            the active main frame
	 * @param repoSubsetManager
	 *            the manager that provides the subsets
	 */
	public RepositorySubsetMenu(MainFrame mainFrame, RepositorySubsetManager repoSubsetManager) {

		// No menu is built in headless mode, and the repository browser is never touched.
		if (SolreVexGUI.getExecutionMode().isHeadless()) {
			return;
		}

		final RepositoryBrowser repositoryBrowser = mainFrame.getRepositoryBrowser();

		JMenu subsetItem = new JMenu(new ResourceAction(true, "repository_subset_actions", new Object[0]) {

		}) {

			@Override
			public void setPopupMenuVisible(boolean value) {
				// Rebuilt on every opening, so the popup reflects subsets changed in the dialog
				// and the current selection.
				if (value) {
					populatePopup();
				}

				super.setPopupMenuVisible(value);
			}

			private void populatePopup() {
				removeAll();

				buttonMap.clear();
				// A fresh group, so radio items from the previous filling are no longer grouped
				// with the new ones.
				workspaceMenuGroup = new ButtonGroup();

				for (String subset : repoSubsetManager.getAllSubsetNames()) {
					AbstractAction action = new AbstractAction(subset) {
						@Override
						public void actionPerformed(ActionEvent e) {
							repoSubsetManager.showSubset(subset);
							// Looked up from the map, which holds the items of the latest filling.
							// The item is marked even when showSubset ignored the name.
							JMenuItem jMenuItem = buttonMap.get(subset);
							if (jMenuItem != null) {
								jMenuItem.setSelected(true);
							}
						}
					};
					JMenuItem menuItem = new JRadioButtonMenuItem(action);
					if (repoSubsetManager.getCurrentSubsetName().equals(subset)) {
						menuItem.setSelected(true);
					}
					workspaceMenuGroup.add(menuItem);
					buttonMap.put(subset, menuItem);
					add(menuItem);
				}

				add(new JPopupMenu.Separator());
				add(new ResourceAction("manage_subsets", new Object[0]) {
					@Override
					public void actionPerformed(ActionEvent e) {
						repoSubsetManager.showManager();
					}
				});

			}
		};
		repositoryBrowser.addMenuItem(subsetItem);

	}

}
