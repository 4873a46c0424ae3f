// Stand-in for the SolreVex Studio core: saves a process to its repository location.
package com.solrevex.gui.actions;

import com.solrevex.Process;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

public final class SaveAction {

	private SaveAction() {}

	/** Stores the process's XML in its repository entry; false where it has no such entry or storing fails. */
	public static boolean save(Process process) {
		RepositoryLocation location = process.getRepositoryLocation();
		if (location == null) {
			return false;
		}
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof ProcessEntry processEntry)) {
				return false;
			}
			processEntry.storeXML(process.getXML());
		} catch (RepositoryException e) {
			LogService.getRoot().warning("Cannot save the process at " + location + ": " + e.getMessage());
			return false;
		}
		if (SolreVexGUI.getMainFrame() != null) {
			SolreVexGUI.getMainFrame().fireProcessStored(process);
		}
		return true;
	}
}
