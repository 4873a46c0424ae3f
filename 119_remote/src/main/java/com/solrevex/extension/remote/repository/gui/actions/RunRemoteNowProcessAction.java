package com.solrevex.extension.remote.repository.gui.actions;

import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.repository.remote.DefaultRemoteProcessEntry;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

/**
 * Action that executes remote process entries on the server of their repository.
 */
public class RunRemoteNowProcessAction extends AbstractRepositoryAction<DefaultRemoteProcessEntry> {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Creates a new RunRemoteNowProcessAction */
	public RunRemoteNowProcessAction(RepositoryTree tree) {
		// Binds the action to DefaultRemoteProcessEntry items, with texts from the run_remote_now
		// resource key.
		super(tree, DefaultRemoteProcessEntry.class, false, "run_remote_now");
	}

	@Override
	public void actionPerformed(DefaultRemoteProcessEntry e) {
		// Runs without a queue argument, unlike the dialog path; a null entry is ignored.
		if (e != null) {
			RunRemoteNowAction.executeProcessOnRA(e.getLocation());
		}
	}
}
