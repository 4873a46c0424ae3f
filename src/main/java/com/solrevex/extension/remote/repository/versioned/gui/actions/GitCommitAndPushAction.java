/*
 * Commits all local changes of a versioned repository and pushes them, reporting the outcome
 * through a CompletableFuture that is registered with the repository status as a PUSH operation.
 * Quick checks on the calling thread use the repository's known status to reject read-only
 * repositories, cases with nothing to push, and a branch known to be behind. A progress thread
 * then fetches, checks the tracking status again, stages all files, asks for a commit message when
 * there are staged changes, commits, pushes and resets the status counters. The future completes
 * with true only after a successful push and with false when an early check stops the work. It is
 * cancelled when the user declines and completes exceptionally on errors.
 */
package com.solrevex.extension.remote.repository.versioned.gui.actions;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryGitStatus;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryGuiUtils;
import com.solrevex.git.FileChanges;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.git.exceptions.GitRemoteBranchMissingException;
import com.solrevex.git.exceptions.GitTransportException;
import com.solrevex.git.exceptions.InvalidRemoteUrlException;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.tools.LogService;
import com.solrevex.versioning.repository.Versioning;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

/**
 * Pushes the local project files to the server repository if {@link VersionedRepositoryAdapter} is
 * {@code connected}. Displays the users an error if there is no server counter part.
 *
 */
public class GitCommitAndPushAction extends ConnectedGitAction {

	private static final long serialVersionUID = 1L;

	public GitCommitAndPushAction(RepositoryTree tree) {
		super(tree, VersionedRepositoryAdapter.class, true, "versioning.commit_and_push");
	}

	@Override
	public void gitActionPerformed(VersionedRepositoryAdapter versionedRepo) {
		GitCommitAndPushAction.gitCommitAndPush(versionedRepo);
	}

	/**
	 * Commit and push the local changes of the supplied {@code repository}.
	 * <p>
	 * <strong>The caller must ensure that {@link VersionedRepositoryAdapter#isConnected()} returns {@code true}
	 * before calling this method.</strong>
	 *
	 * @param versionedRepo
	 * 		the repository to push to
	 * @return a future with success or failure of the operation
	 */
	public static CompletableFuture<Boolean> gitCommitAndPush(VersionedRepositoryAdapter versionedRepo) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		// The future is registered before any check, so every early return below still settles an
		// operation that has been announced to the status.
		versionedRepo.getStatus().versioningOperationStarted(StatusListener.VersioningOperation.PUSH, future);
		if (versionedRepo.isReadOnly()) {
			SwingTools.showVerySimpleErrorMessage("versioning.commit_and_push_read_only");
			future.complete(false);
			return future;
		}

		// check whether we have any local changes to commit:
		VersionedRepositoryGitStatus knownRepoStatus = versionedRepo.getStatus();
		Versioning versioning = versionedRepo.versioning();
		try {
			// All four conditions must hold to report that there is nothing to push. For example,
			// a clean tree with 0 commits ahead but no remote tracking branch goes on, so that the
			// branch can be pushed.
			if (versioning.status().isClean() && knownRepoStatus.isInitialized()
					&& knownRepoStatus.getNumberOfCommitsAhead() == 0 && knownRepoStatus.isRemoteTrackingBranchExisting()) {
				SwingTools.showMessageDialog("versioning.commit_and_push_no_changes");
				future.complete(false);
				return future;
			}
		} catch (GitException ex) {
			SwingTools.showSimpleErrorMessage("versioning.status_failed", ex);
			LogService.getRoot().log(Level.WARNING, ex.getMessage(), ex);
		}

		// For example, with a tracking branch that is 2 commits behind, the user is offered a
		// pull. The future completes with false even if the user pulls, because nothing is pushed.
		if (knownRepoStatus.isRemoteTrackingBranchExisting() && knownRepoStatus.getNumberOfCommitsBehind() > 0) {
			if (SwingTools.showConfirmDialog("versioning.commit_and_push_remote_changes_pull_first", ConfirmDialog.YES_NO_OPTION)
					== ConfirmDialog.YES_OPTION) {
				GitPullAction.gitPull(versionedRepo);
			}
			future.complete(false);
			return future;
		}


		// getID below returns this per-repository value instead of the thread's default ID, and
		// the same value is passed to addDependency before start.
		String id = "versioning.push_" + versionedRepo.getName();

		ProgressThread pushThread = new ProgressThread("versioning.push", false, versionedRepo.getName()) {

			public void run() {
				try {
					// This fetches the current remote state, so a branch that fell behind after
					// the known status was recorded is still caught before committing.
					TrackingStatus trackingStatus = versioning.fetchAndGetBranchTrackingStatus();
					if (trackingStatus.getBehind() > 0) {
						// branch is behind the remote tracking branch
						if (SwingTools.showConfirmDialog("versioning.commit_and_push_remote_changes_pull_first",
								ConfirmDialog.YES_NO_OPTION) == ConfirmDialog.YES_OPTION) {
							GitPullAction.gitPull(versionedRepo);
						}
						future.complete(false);
						return;
					}
				} catch (GitRemoteBranchMissingException ex) {
					if (SwingTools.showConfirmDialog("versioning.push_missing_branch_to_remote", ConfirmDialog.YES_NO_OPTION)
							== ConfirmDialog.NO_OPTION) {
						future.cancel(true);
						return;
					}
				} catch (InvalidRemoteUrlException e) {
					SwingTools.showVerySimpleErrorMessage("versioning.push_remote_missing");
					future.completeExceptionally(e);
					return;
				} catch (GitTransportException gt) {
					// The repository is marked disconnected only when the transport error message
					// ends with this phrase; other transport errors are reported as network
					// errors.
					if (gt.getMessage().endsWith("authentication not supported")) {
						SwingTools.showVerySimpleErrorMessage("versioning.authentication_error");
						versionedRepo.getStatus().setConnected(false);
					} else {
						SwingTools.showVerySimpleErrorMessage("versioning.push_network_error");
					}
					future.completeExceptionally(gt);
					return;
				} catch (Exception ex) {
					SwingTools.showSimpleErrorMessage("versioning.commit_and_push_failed", ex);
					LogService.getRoot().log(Level.SEVERE, ex.getMessage(), ex);
					future.completeExceptionally(ex);
					return;
				}
				CompletableFuture<String> commitMessage;
				try {
					// Everything is staged first so that getChangedFilesForIndex lists all local
					// changes for the commit dialog.
					versioning.addAll();
					FileChanges changedFilesForWorkingCopy = versioning.getChangedFilesForIndex();
					if (!changedFilesForWorkingCopy.isClean()) {
						commitMessage = VersionedRepositoryGuiUtils.INSTANCE.askUserForCommitMessage(versionedRepo,
								changedFilesForWorkingCopy);
					} else {
						// With nothing staged, a message that is already completed lets the flow
						// go on to commit and push without asking. If the branch is ahead, the
						// user is told that only existing local commits will be pushed.
						commitMessage = new CompletableFuture<>();
						commitMessage.complete("-");
						if (knownRepoStatus.isRemoteTrackingBranchExisting() && knownRepoStatus.getNumberOfCommitsAhead() > 0) {
							SwingTools.invokeAndWait(() -> {
								MessageDialog dialog = new MessageDialog(ApplicationFrame.getApplicationFrame(), "versioning.commit_and_push_local_branch_ahead", null, (Object[]) null);
								dialog.setVisible(true);
							});
						}
					}
				} catch (GitException ex) {
					SwingTools.showSimpleErrorMessage("versioning.status_failed", ex);
					LogService.getRoot().log(Level.WARNING, ex.getMessage(), ex);
					future.completeExceptionally(ex);
					return;
				}

				try {

					// This blocks the progress thread until the user answers the commit dialog. A
					// null message means the dialog was cancelled, so the staging done earlier is
					// undone.
					String commitMsg = commitMessage.get();
					if (commitMsg == null) {
						try {
							versioning.resetAll();
						} catch (GitException e) {
							LogService.getRoot().log(Level.WARNING, "Failed to unstage files, may display wrong changes count in UI.", e);
						}
						future.cancel(true);
						return;
					}

					// The measured duration covers only the commit and the push, not the time the
					// user spends in the dialog.
					long start = System.currentTimeMillis();
					versioning.commit(commitMsg);

					versioning.push();
					long duration = System.currentTimeMillis() - start;
					// After a push, the known status is updated directly: the remote branch
					// exists, and there are no local changes or commits ahead.
					knownRepoStatus.setRemoteTrackingBranchExists(true);
					knownRepoStatus.setNumberOfLocalChanges(0);
					knownRepoStatus.setNumberOfCommitsAhead(0);

					VersionedRepositoryUtils.INSTANCE.logUsageStats(versionedRepo, "commit_and_push", "duration=" + duration);

					SwingTools.showMessageDialog("versioning.commit_and_push_success");
					future.complete(true);
				} catch (GitException ex) {
					SwingTools.showSimpleErrorMessage("versioning.commit_and_push_failed", ex);
					LogService.getRoot().log(Level.SEVERE, ex.getMessage(), ex);
					future.completeExceptionally(ex);
				} catch (InterruptedException e) {
					future.completeExceptionally(e);
					this.cancel();
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					LogService.getRoot().log(Level.SEVERE, "Failed to get commit message unexpectedly", e.getCause());
					future.completeExceptionally(e);
				} catch (Exception e) {
					SwingTools.showSimpleErrorMessage("versioning.commit_and_push_failed", e);
					LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
					future.completeExceptionally(e);
				}
			}

			@Override
			public String getID() {
				return id;
			}

		};
		pushThread.addDependency(id);
		pushThread.setIndeterminate(true);
		pushThread.start();

		return future;
	}

}
