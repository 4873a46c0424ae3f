/*
 * Runs a git pull of a versioned project on a background progress thread and reports the outcome
 * through a CompletableFuture that the repository's status learns of before the thread starts. The
 * thread refuses to pull over an unclean working copy, pulls, and on a merge conflict blocks until
 * the user picks a solution per file or drops the merge. After a merge it fetches the branch's
 * ahead and behind counts into the status, refreshes the repository and logs usage. The tree
 * action only delegates to the static method and ignores the returned future.
 */
package com.solrevex.extension.remote.repository.versioned.gui.actions;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryGitStatus;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryGuiUtils;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.git.TrackingStatus;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.tools.LogService;
import com.solrevex.versioning.repository.Versioning;

/**
 * Pulls the remote commits of a project into its working copy. Local changes must be committed or discarded first.
 * Where local and remote commits change the same files, the user chooses per file which version the merge keeps.
 */
public class GitPullAction extends ConnectedGitAction {

	private static final long serialVersionUID = 1L;

	public GitPullAction(RepositoryTree tree) {
		super(tree, VersionedRepositoryAdapter.class, false, "versioning.pull");
	}

	@Override
	public void gitActionPerformed(VersionedRepositoryAdapter versionedRepo) {
		// The returned future is not kept here; the user learns the result from the dialogs the
		// thread shows.
		gitPull(versionedRepo);
	}

	/**
	 * Pulls in the background. The future gives {@code true} once merged, {@code false} where local changes stand in
	 * the way; it is cancelled where the user drops a conflicting merge.
	 */
	public static CompletableFuture<Boolean> gitPull(VersionedRepositoryAdapter versionedRepo) {
		// Checked before anything else, so a null repository never registers an operation with the
		// status.
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		// The future is registered before the thread starts, so the status holds it before the
		// thread can complete it.
		versionedRepo.getStatus().versioningOperationStarted(StatusListener.VersioningOperation.PULL, future);
		// One ID per repository name; it serves both as the thread's ID and as its dependency
		// below.
		String id = "versioning.pull_" + versionedRepo.getName();
		ProgressThread pullThread = new ProgressThread("versioning.pull", false, versionedRepo.getName()) {

			@Override
			public void run() {
				Versioning versioning = versionedRepo.versioning();
				try {
					// A dirty working copy ends the pull before it starts: an error dialog is
					// shown and the future completes with false.
					if (!versioning.status().isClean()) {
						SwingTools.showVerySimpleErrorMessage("versioning.pull_local_changes", versionedRepo.getName());
						future.complete(false);
						return;
					}
					// A null result means the pull merged without conflict, and the resolution
					// step is skipped.
					MergeConflict conflict = versioning.pull();
					if (conflict != null) {
						// The get() blocks this background thread until the user answers; an
						// interrupt while waiting lands in the InterruptedException branch.
						Map<Path, MergeSolution> solutions = VersionedRepositoryGuiUtils.INSTANCE
								.askUserForMergeConflictResolution(versionedRepo, conflict, versioning.remoteCommitsSinceHead()).get();
						// A null answer means the user dropped the merge. The merge is aborted and
						// the future is cancelled, so its waiters get a CancellationException
						// rather than a value.
						if (solutions == null) {
							versioning.abortMerge();
							future.cancel(true);
							return;
						}
						versioning.resolve(solutions);
					}
					// The counts are taken after a fresh fetch, so ahead and behind describe the
					// branch after the merge.
					TrackingStatus tracking = versioning.fetchAndGetBranchTrackingStatus();
					VersionedRepositoryGitStatus status = versionedRepo.getStatus();
					status.setNumberOfCommitsBehind(tracking.getBehind());
					status.setNumberOfCommitsAhead(tracking.getAhead());
					versionedRepo.refresh();
					// The usage entry records whether a conflict had to be resolved, for example
					// "conflict=true".
					VersionedRepositoryUtils.INSTANCE.logUsageStats(versionedRepo, "pull", "conflict=" + (conflict != null));
					// The future is completed before the success message is shown.
					future.complete(true);
					SwingTools.showMessageDialog("versioning.pull_success", versionedRepo.getName());
				} catch (InterruptedException e) {
					future.completeExceptionally(e);
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					SwingTools.showSimpleErrorMessage("versioning.pull_failed", e);
					LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
					future.completeExceptionally(e);
				}
			}

			@Override
			public String getID() {
				return id;
			}
		};
		pullThread.addDependency(id);
		pullThread.setIndeterminate(true);
		pullThread.start();
		return future;
	}
}
