/*
 * Lets the user pick a repository location, loads the process stored there and hands it to the
 * background execution controller. If the chooser returns no location, the action ends without a
 * dialog. If the location's entry is not a process, an error dialog appears and nothing is
 * submitted. Repository, XML and I/O failures are only logged as warnings.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Action for adding processes from the repository to the background processes list.
 *
 */
public class ProcessAddAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public ProcessAddAction() {
		super(true, "background_executions.add");
	}

	/**
	 * Opens a {@link RepositoryLocationChooser} and chooses a process to add to the list of background executions.
	 * Shows an error dialog if the selection is not a process.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// A null name ends the action at once, with no dialog and no log entry.
			String locationName = RepositoryLocationChooser.selectLocation(null, SolreVexGUI.getMainFrame().getProcessMenu());
			if (locationName == null) {
				return;
			}
			RepositoryLocation repositoryLocation = new RepositoryLocation(locationName);
			Entry entry = repositoryLocation.locateEntry();
			// The instanceof test is also false for a null entry, so a location with no entry gets
			// the same error dialog as one holding some other kind of entry.
			if (!(entry instanceof ProcessEntry)) {
				ErrorDialog errorDialog = new ErrorDialog(SolreVexGUI.getMainFrame(), "concurrency.not_a_process", new Object [] {Collections.emptyList()});
				errorDialog.setVisible(true);
				return;
			}
			// The process is rebuilt from the entry's XML, and its repository location is attached
			// before it is submitted.
			Process process = new Process(((ProcessEntry) entry).retrieveXML());
			process.setProcessLocation(new RepositoryProcessLocation(repositoryLocation));
			BackgroundExecutionProcessesController.INSTANCE.executeProcess(process);
		} catch (RepositoryException | XMLException | IOException e) {
			// These failures are only logged. The user sees no dialog, and nothing reaches the
			// controller.
			LogService.getRoot().log(Level.WARNING, "Failed to submit process for background execution.", e);
		}
	}

}
