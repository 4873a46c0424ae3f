package com.solrevex.extension.remote.repository.versioned.gui.actions;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

import javax.swing.tree.TreePath;

/**
 * Disconnect from current project repository by disconnecting from server and reset repository status.
 *
 * @see VersionedRepositoryAdapter#disconnect()
 *
 */
public class DisconnectFromRepositoryAction extends AbstractRepositoryAction<VersionedRepositoryAdapter> {

	public DisconnectFromRepositoryAction(RepositoryTree tree) {
		super(tree, VersionedRepositoryAdapter.class, false, "disconnect_repository");
	}

	@Override
	public void actionPerformed(VersionedRepositoryAdapter repository) {
		// collapse tree for repository
		tree.collapsePath(new TreePath(new Object[]{tree.getModel().getRoot(), repository}));
		// The tree collapses at once on the calling thread, while the disconnect itself runs in
		// the background.
		disconnectRepoInBackground(repository);
	}

	/**
	 * Disconnect from the current repository in a background thread.
	 *
	 * @param repository
	 * 		the repository to disconnect from
	 */
	public static void disconnectRepoInBackground(VersionedRepositoryAdapter repository) {
		// The progress entry is labelled with the server alias, not the repository name.
		String alias = repository.getRMServerConfiguration().getAlias();
		ProgressThread disconnectThread = new ProgressThread("repository.disconnect", false, alias) {

					@Override
					public void run() {
						repository.disconnect();
					}

				};
		disconnectThread.setIndeterminate(true);
		disconnectThread.start();
	}

}
