package com.solrevex.extension.remote.repository.versioned.gui.actions;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.tools.LogService;
import com.solrevex.versioning.repository.Versioning;

/**
 * Restores a project's working copy to the state of one of its commits. Local changes are dropped; the restored state
 * stays uncommitted until the user commits and pushes it.
 */
public final class GitRevertToCommitAction {

	private GitRevertToCommitAction() {}

	/** Restores in the background; the future gives {@code true} once the working copy is that of the commit. */
	public static CompletableFuture<Boolean> gitRevertToCommit(VersionedRepositoryAdapter versionedRepo, String hash) {
		if (versionedRepo == null || hash == null) {
			throw new IllegalArgumentException("versionedRepo and hash must not be null!");
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		versionedRepo.getStatus().versioningOperationStarted(StatusListener.VersioningOperation.REVERT, future);
		String id = "versioning.revert_" + versionedRepo.getName();
		ProgressThread revertThread = new ProgressThread("versioning.revert", false, versionedRepo.getName()) {

			@Override
			public void run() {
				try {
					Versioning versioning = versionedRepo.versioning();
					versioning.restoreCommit(hash);
					versionedRepo.getStatus().setNumberOfLocalChanges(
							VersionedRepositoryUtils.INSTANCE.getTotalNumberOfChangedFiles(versioning.status()));
					versionedRepo.refresh();
					VersionedRepositoryUtils.INSTANCE.logUsageStats(versionedRepo, "revert_to_commit");
					future.complete(true);
					SwingTools.showMessageDialog("versioning.revert_success", hash);
				} catch (Exception e) {
					SwingTools.showSimpleErrorMessage("versioning.revert_failed", e);
					LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
					future.completeExceptionally(e);
				}
			}

			@Override
			public String getID() {
				return id;
			}
		};
		revertThread.addDependency(id);
		revertThread.setIndeterminate(true);
		revertThread.start();
		return future;
	}
}
