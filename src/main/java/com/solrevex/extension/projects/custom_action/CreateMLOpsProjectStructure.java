/*
 * Repository tree action that builds an MLOps project inside the selected entry. It creates a
 * project object named "deployment" on that entry, then has it create its subfolders and copy
 * template processes into them.
 */
package com.solrevex.extension.projects.custom_action;

import com.solrevex.extension.projects.mlops.MLOpsProject;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class CreateMLOpsProjectStructure extends AbstractRepositoryAction<Entry> {
	public CreateMLOpsProjectStructure(RepositoryTree tree) {
		super(tree, Entry.class, false, "create_mlops_project");
	}

	@Override
	public void actionPerformed(Entry entry){
		if(entry!=null&&entry.getLocation()!=null) {
			try {

				// The entry must be a folder, because the project casts it to Folder in its
				// constructor. Folders must be created before processes, because generateProcesses
				// looks them up by key.
				MLOpsProject p = new MLOpsProject("deployment", entry);
				p.generateFolderStructure();
				p.generateProcesses();


			} catch (RepositoryException | XMLException | IOException | OperatorException e) {
				// Failures are logged and shown; folders and processes created before the failure
				// remain.
				Logger.getGlobal().log(Level.WARNING, e.getMessage());
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
