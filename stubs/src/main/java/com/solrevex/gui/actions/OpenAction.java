// Stand-in for the SolreVex Studio core: opens a stored process in the main window.
package com.solrevex.gui.actions;

import com.solrevex.Process;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.RepositoryProcessLocation;

public final class OpenAction {

	private OpenAction() {}

	public static void open(com.solrevex.RepositoryProcessLocation location, boolean showInfo) {
		open(location.getRepositoryLocation().getAbsoluteLocation(), showInfo);
	}

	/** Opens the process stored at the location ("//repository/path"); tells the user where it cannot. */
	public static void open(String location, boolean showInfo) {
		try {
			RepositoryLocation repositoryLocation = new RepositoryLocation(location);
			Entry entry = repositoryLocation.locateEntry();
			if (!(entry instanceof ProcessEntry processEntry)) {
				SwingTools.showVerySimpleErrorMessage("no_process_at_location", location);
				return;
			}
			Process process = new Process(processEntry.retrieveXML());
			process.setProcessLocation(new RepositoryProcessLocation(repositoryLocation));
			if (SolreVexGUI.getMainFrame() != null) {
				SolreVexGUI.getMainFrame().setOpenedProcess(process, showInfo, location);
			}
		} catch (Exception e) {
			SwingTools.showSimpleErrorMessage("cannot_open_process", e, location);
		}
	}
}
