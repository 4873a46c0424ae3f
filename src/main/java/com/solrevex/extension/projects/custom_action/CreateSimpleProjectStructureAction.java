/*
 * Repository action that creates a SimpleProject: a named folder under the selected entry with
 * data, processes and results subfolders and three starter processes.
 */
package com.solrevex.extension.projects.custom_action;

import javax.swing.JOptionPane;

import com.solrevex.extension.projects.projects.SimpleProject;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

public class CreateSimpleProjectStructureAction extends AbstractRepositoryAction<Entry> {

	public CreateSimpleProjectStructureAction(RepositoryTree tree) {
		super(tree, Entry.class, false, "create_simple_project");
	}

	/** Asks for a project name and creates a simple project in the selected folder. */
	@Override
	public void actionPerformed(Entry entry) {
		// Nothing happens for a missing entry or one without a location.
		if ((entry == null) || (entry.getLocation() == null)) {
			return;
		};
		
		SimpleProject p;
		try {	
			String name = SwingTools.showRepositoryEntryInputDialog("repository.new_folder", "");
			// dialog was cancelled
			if (name == null) {
				return;
			}
			// Creates the project folder itself, so that folder stays even if a later step fails.
			p = new SimpleProject(name, entry);
			p.generateFolderStructure();
			// Must follow generateFolderStructure, since it looks up the processes folder that
			// step records.
			p.generateProcesses();
		} catch (RepositoryException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} catch (MalformedRepositoryLocationException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} 

	}



}
