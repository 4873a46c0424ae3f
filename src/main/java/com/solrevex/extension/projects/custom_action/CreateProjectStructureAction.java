/*
 * Repository action that asks for a name and builds a ComplexProject folder tree, with its
 * templates, under the selected entry.
 */
package com.solrevex.extension.projects.custom_action;

import javax.swing.JOptionPane;

import com.solrevex.extension.projects.projects.ComplexProject;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

public class CreateProjectStructureAction extends AbstractRepositoryAction<Entry> {

	public CreateProjectStructureAction(RepositoryTree tree) {
		super(tree, Entry.class, false, "create_project");
	}

	
	@Override
	public void actionPerformed(Entry entry) {
		if ((entry == null) || (entry.getLocation() == null)) {
			return;
		};
		
		String name = SwingTools.showRepositoryEntryInputDialog("repository.new_folder", "");
		// dialog was cancelled
		if (name == null) {
			return;
		}
		try {
			// The constructor already creates the project folder, so errors after this point leave
			// that folder behind.
			ComplexProject p = new ComplexProject(name, entry);
			p.generateFolderStructure();
		
			// generateProcesses handles its own template errors, so the dialogs below only report
			// failures in creating folders or resolving the project location.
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
