/*
 * Runs a repository tree action only after the selected versioned repository has been made ready
 * on a background progress thread. actionPerformed passes the subclass's gitActionPerformed to
 * connectRepoInBackground as the follow-up task. On that thread, a repository that is already
 * connected is first checked for cleanup, and a disconnected one is connected if its encryption
 * context is known. The follow-up then runs only if the repository is connected by that point. A
 * RuntimeException thrown by the follow-up is logged and not rethrown.
 */
package com.solrevex.extension.remote.repository.versioned.gui.actions;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Handles the repository connections and validation.
 *
 */
public abstract class ConnectedGitAction extends AbstractRepositoryAction<VersionedRepositoryAdapter> {

	public ConnectedGitAction(RepositoryTree tree, Class<VersionedRepositoryAdapter> requiredSelectionType, boolean needsWriteAccess, String i18nKey) {
		super(tree, requiredSelectionType, needsWriteAccess, i18nKey);
	}

	@Override
	public void actionPerformed(VersionedRepositoryAdapter versionedRepo) {
		// The subclass work is wrapped as the follow-up, so gitActionPerformed never runs on the
		// calling thread and is skipped when connecting fails.
		ConnectedGitAction.connectRepoInBackground(versionedRepo, () -> gitActionPerformed(versionedRepo));
	}

	/**
	 * Perform the actual action on the git repository. Will only be executed when the repository is available and
	 * ready for versioning operations
	 *
	 * @param versionedRepo
	 * 		the versioned repository
	 */
	public abstract void gitActionPerformed(VersionedRepositoryAdapter versionedRepo);

	/**
	 * Connects without a follow-up task; the thread returns right after the connect or cleanup
	 * step.
	 */
	public static void connectRepoInBackground(VersionedServerRepository repo) {
		ConnectedGitAction.connectRepoInBackground(repo, null);
	}

	public static void connectRepoInBackground(VersionedServerRepository repo, Runnable afterConnect) {
		ProgressThread connectProject = new ProgressThread("versioning.connect", false, repo.getName()) {

			@Override
			public void run() {
				if (repo instanceof VersionedRepositoryAdapter) {
					VersionedRepositoryAdapter versionendRepo = (VersionedRepositoryAdapter) repo;
					if (versionendRepo.isConnected()) {
						try {
							// A true result from the cleanup check ends the thread, so the
							// follow-up is skipped. Any of the caught exceptions also shows an
							// error and skips it.
							if (VersionedRepositoryUtils.INSTANCE.checkForCleanup(versionendRepo, true)) {
								return;
							}
						} catch (RepositoryException | IOException e1) {
							SwingTools.showSimpleErrorMessage("versioning.cleanup_io", e1);
							return;
						} catch (GitException e2) {
							SwingTools.showSimpleErrorMessage("versioning.cleanup_git", e2);
							return;
						}
					} else {
						// When the encryption context is unknown, connect is never attempted and
						// the thread ends after the error message.
						if (!repo.getStatus().isEncryptionContextKnown()) {
							SwingTools.showVerySimpleErrorMessage("versioning.encryption_unknown");
							return;
						}
						versionendRepo.connect();
					}
				}
				if (afterConnect == null) {
					return;
				}

				// This re-checks the connection because connect() may leave the repository
				// disconnected. Repositories that are not a VersionedRepositoryAdapter skip this
				// check and always run the follow-up.
				if (repo instanceof VersionedRepositoryAdapter && !((VersionedRepositoryAdapter) repo).isConnected()) {
					return; // do not perform actions when not connected
				}
				try {
					afterConnect.run();
				} catch (RuntimeException e) {
					LogService.getRoot().log(Level.WARNING, e, () -> "Error after connecting to project " + repo.getName());
				}
			}

		};
		// The thread's own ID is registered as its dependency before start, as the push and
		// discard actions also do with their IDs.
		connectProject.addDependency(connectProject.getID());
		connectProject.setIndeterminate(true);
		connectProject.start();
	}



}
