/*
 * Repository action on a stored data entry that loads it as a Project, raises its version by one
 * and writes it back.
 */
package com.solrevex.extension.projects.custom_action;

import com.solrevex.extension.projects.projects.Project;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

public class IncreaseVersionNumberAction extends AbstractRepositoryAction<IOObjectEntry> {

	public IncreaseVersionNumberAction(RepositoryTree tree) {
		super(tree, IOObjectEntry.class, true, "increase_version_number");
	}
	
	
	@Override
	public void actionPerformed(IOObjectEntry entry) {
		if ((entry == null) || (entry.getLocation() == null)) {
			return;
		}
		try {
			// The selected entry must hold a stored Project; any other object throws
			// ClassCastException before the counter changes.
			Project p = (Project) entry.retrieveData(null);
			p.increaseVersionCounter();
			// store writes to the location the project recorded at creation, the entry named
			// project in its base folder, not to wherever the selected entry lives.
			p.store();
		} catch (RepositoryException e) {
			e.printStackTrace();
			// Failures are printed and logged at SEVERE; the user gets no dialog.
			LogService.getRoot().log(Level.SEVERE, e.getMessage());
		} catch (MalformedRepositoryLocationException e) {
			e.printStackTrace();
			LogService.getRoot().log(Level.SEVERE, e.getMessage());
		}
	}

}
