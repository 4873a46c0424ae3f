/*
 * Repository tree action for versioned-repository process entries that starts a remote run of the
 * selected entry's location. A null selection does nothing.
 */
package com.solrevex.extension.remote.repository.gui.actions;

import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.repository.versioned.BasicProcessEntry;

public class RunRemoteNowVersionedRepositoryProcessAction extends AbstractRepositoryAction<BasicProcessEntry> {

	private static final long serialVersionUID = 1L;

	public RunRemoteNowVersionedRepositoryProcessAction(RepositoryTree tree) {
		super(tree, BasicProcessEntry.class, false, "run_remote_now_repo");
	}

	@Override
	public void actionPerformed(BasicProcessEntry process) {
		if (process != null) {

			// Uses the overload without a queue, unlike SelectQueueDialog, which passes the chosen
			// queue.
			RunRemoteNowAction.executeProcessOnRA(process.getLocation());
		}
	}

}
