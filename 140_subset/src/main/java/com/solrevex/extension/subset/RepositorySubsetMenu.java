/*
 * Adds a submenu to the repository browser that lists the subsets from the subset manager as radio
 * items and rebuilds the list each time its popup opens. Picking an item asks the manager to show
 * that subset and marks the item selected. A final entry opens the manager itself. The button
 * group and the name-to-item map are static, so all instances share them, and each rebuild
 * replaces their contents.
 */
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
 * Creates and manages menu of subsets.
 *
 */
public class RepositorySubsetMenu {

	/** Maintain a group of menu buttons */
	private static ButtonGroup workspaceMenuGroup = new ButtonGroup();
	/**
	 * Maps each subset name to its radio item so a click can select it after the subset is shown.
	 */
	private static Map<String, JMenuItem> buttonMap = new HashMap<>();


	/**
	 * Create a RepositorySubsetMenu
	 * @param mainframe SolreVex GUI frame
	 * @param repoSubsetManager Repository Subset Manager
	 */
	public RepositorySubsetMenu(MainFrame mainframe, RepositorySubsetManager repoSubsetManager) {
		// In headless mode no menu is built and the manager is never used.
		if (SolreVexGUI.getExecutionMode().isHeadless()) {
			return;
		}

		RepositoryBrowser repositoryBrowser = mainframe.getRepositoryBrowser();
		JMenu subsetItem = new JMenu(new ResourceAction(true, "repository_subset_actions") {}) {

			@Override
			public void setPopupMenuVisible(boolean value) {
				// rebuild the subset entries each time the popup opens
				if (value) {
					// Rebuilding on open keeps the entries in step with subsets added or removed
					// since the last open.
					populateMenu(this, repoSubsetManager);
				}
				super.setPopupMenuVisible(value);
			}
		};
		repositoryBrowser.addMenuItem(subsetItem);
	}
	
	/**
	 * Populate menu with submenu of subsets
	 */
	private void populateMenu(JMenu menu, final RepositorySubsetManager repoSubsetManager) {
		menu.removeAll();
		buttonMap.clear();
		// A fresh group replaces the old one, which still holds the removed items.
		workspaceMenuGroup = new ButtonGroup();
		
		for (final String subset : repoSubsetManager.getAllSubsetNames()) {
			AbstractAction action = new AbstractAction(subset) {
	            @Override
	            public void actionPerformed(ActionEvent e){
	                repoSubsetManager.showSubset(subset);
	                // The lookup runs at click time, so it finds the item from the latest rebuild.
	                JMenuItem jMenuItem = buttonMap.get(subset);
	                if (jMenuItem != null) {
	                	jMenuItem.setSelected(true);
	                }
	            }
	        };
			JMenuItem menuItem = new JRadioButtonMenuItem(action);
            // Only the item whose name equals the current subset starts selected.
            if (repoSubsetManager.getCurrentSubsetName().equals(subset)) {
            	menuItem.setSelected(true);
            }
            workspaceMenuGroup.add(menuItem);
            buttonMap.put(subset, menuItem);
			menu.add(menuItem);
		}
		menu.add(new JPopupMenu.Separator());
		menu.add(new ResourceAction("manage_subsets") {
            @Override
            public void actionPerformed(ActionEvent e) {
                repoSubsetManager.showManager();
            }
        });
	}
	
}
