/*
 * Gives one background process execution a GUI action that reopens its process from the
 * repository, and adds a static helper that lets the user pick a repository location and starts
 * that process in the background. The action reads the execution's entry location each time it
 * fires, while the helper needs no execution at all.
 */
package com.solrevex.extension.concurrency.gui.action;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecution;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.UserError;
import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryLocationChooser;

import java.awt.event.ActionEvent;

/**
 * Action towards execution to open execution process.
 */
public class OpenExecutionProcessAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private ProcessBackgroundExecution execution;

	public OpenExecutionProcessAction(ProcessBackgroundExecution execution) {
		super("toolkit.open_execution_process");
		this.execution = execution;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Wraps the entry's repository location so OpenAction can load it; the boolean flag is
		// passed straight through to OpenAction.open.
		OpenAction.open(new RepositoryProcessLocation(execution.getEntry().getLocation()), true);
	}

	public static void open() throws UserError {
		// Shows the repository chooser over the main frame; a null result skips everything below.
		String locationString = RepositoryLocationChooser.selectLocation(null, null, SolreVexGUI.getMainFrame(), true,
				false);
		if (locationString != null) {
			try {
				// Parsing can throw MalformedRepositoryLocationException and locating can throw
				// RepositoryException; either one ends the method with nothing started.
				RepositoryLocation location = new RepositoryLocation(locationString);
				Entry entry = location.locateEntry();
				// A null entry or any non-process entry fails this instanceof check, so only
				// process entries are executed.
				if (entry instanceof ProcessEntry) {
					BackgroundExecutionService.executeProcess(location);
				}
			} catch (MalformedRepositoryLocationException e) {
				// do nothing
			} catch (RepositoryException e) {

			}
		}
	}

}
