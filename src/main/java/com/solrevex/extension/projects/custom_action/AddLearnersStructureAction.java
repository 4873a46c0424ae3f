/*
 * Repository action that creates learner and subprocesses folders directly under the selected
 * entry and fills them with the learner templates and the Performance subprocess.
 */
package com.solrevex.extension.projects.custom_action;

import com.solrevex.extension.projects.projects.ProjectHelper;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.XMLException;

import java.io.IOException;

import javax.swing.JOptionPane;

public class AddLearnersStructureAction extends AbstractRepositoryAction<Entry>{ 
	
	public AddLearnersStructureAction(RepositoryTree tree) {
		super(tree, Entry.class, false, "add_learners");
	}
	
	@Override
	public void actionPerformed(Entry entry) {
		// A missing entry, or one without a location, is ignored silently.
		if ((entry == null) || (entry.getLocation() == null)) {
			return;
		}
		
		ProjectHelper pH = new ProjectHelper();
		try {
			// The entry is cast to Folder, so it must be a folder; PluginInitProjects registers
			// this action with RepositoryActionConditionFolderOnly.
			Folder learnersFolder = ((Folder)entry).createFolder("learner");
			Folder subprocessesFolder = ((Folder)entry).createFolder("subprocesses");
		
			// Both folders already exist when templates start loading, so a template failure
			// leaves them partly filled. Errors are printed and shown to the user.
			try {
				pH.createLearners(learnersFolder);
				subprocessesFolder.createProcessEntry("Performance", pH.getProcessFromRessource("subprocesses/Performance").getRootOperator().getXML(true));
			} catch (OperatorException e) {
				e.printStackTrace();
				showTemplateError(e);
			} catch (IOException e) {
				e.printStackTrace();
				showTemplateError(e);
			} catch (XMLException e) {
				e.printStackTrace();
				showTemplateError(e);
			}
		
		} catch (RepositoryException e) {
			// A RepositoryException from either folder creation or from writing a template entry
			// lands here and is only printed, with no dialog.
			e.printStackTrace();
		}
	}

	/**
	 * Shows a modal error dialog with no parent window and appends the exception message.
	 */
	private static void showTemplateError(Exception e) {
		JOptionPane.showMessageDialog(null, "The learner templates could not be created completely: " + e.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
	}

}
