/*
 * Discards all uncommitted changes of a versioned repository with a hard reset and clean on a
 * progress thread, reporting the outcome through a CompletableFuture that is registered with the
 * repository status as a RESET_HARD operation. All files are staged so the changes can be listed.
 * If any exist, a modeless GitDiscardDialog shows them, and the thread waits on that dialog's own
 * future. When the user declines, the files are unstaged and the operation is cancelled. After the
 * reset, the thread shows a message, logs usage, refreshes the repository, and reloads the open
 * process if it belongs to this repository. Unlike ConnectedGitAction subclasses, actionPerformed
 * does not connect first.
 */
package com.solrevex.extension.remote.repository.versioned.gui.actions;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.gui.GitDiscardDialog;
import com.solrevex.git.FileChanges;
import com.solrevex.git.exceptions.GitException;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.tools.LogService;
import com.solrevex.versioning.repository.Versioning;

import java.awt.Dialog;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

/**
 * Resets any local changes. Prompts the user for confirmation.
 *
 */
public class GitDiscardLocalChangesAction extends AbstractRepositoryAction<VersionedRepositoryAdapter> {

	private static final long serialVersionUID = 1L;

	public GitDiscardLocalChangesAction(RepositoryTree tree) {
		super(tree, VersionedRepositoryAdapter.class, false, "versioning.reset_hard");
	}

	@Override
	public void actionPerformed(VersionedRepositoryAdapter versionedRepo) {
		GitDiscardLocalChangesAction.gitResetHard(versionedRepo);
	}

	/**
	 * Reset the local branch to the last commit.
	 *
	 * <strong>Caller must ensure that {@link VersionedRepositoryAdapter#isConnected()} and
	 * {@link VersionedRepositoryAdapter#isReadOnly()} returns {@code false}</strong>
	 *
	 * @param versionedRepo
	 * 		the repository to reset hard
	 * @return the future giving result of the operation
	 */
	public static CompletableFuture<Boolean> gitResetHard(VersionedRepositoryAdapter versionedRepo) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		versionedRepo.getStatus().versioningOperationStarted(StatusListener.VersioningOperation.RESET_HARD, future);
		// getID returns this per-repository value, and it is also passed to addDependency before
		// the thread starts.
		String id = "versioning.reset_hard_" + versionedRepo.getName();
		ProgressThread revertToThread = new ProgressThread("versioning.reset_hard", false, versionedRepo.getName()) {

			@Override
			public void run() {
				try {
					Versioning versioning = versionedRepo.versioning();
					// Staging everything lets getChangedFilesForIndex report both modified and new
					// files as changes to be discarded.
					versioning.addAll();
					FileChanges changedFilesForWorkingCopy = versioning.getChangedFilesForIndex();
					boolean cleaningFiles = !changedFilesForWorkingCopy.isClean();
					if (cleaningFiles) {
						CompletableFuture<Boolean> discardFuture = new CompletableFuture<>();
						SwingTools.invokeLater(() -> {
							GitDiscardDialog discardDialog = new GitDiscardDialog(ApplicationFrame.getApplicationFrame(), Dialog.ModalityType.MODELESS,
									versionedRepo, changedFilesForWorkingCopy, discardFuture);
							discardDialog.setVisible(true);
						});
						// wait for answer from user
						if (!discardFuture.get()) {
							versioning.resetAll();
							future.cancel(true);
							return;
						}
					}
					// When no changes were found, the hard reset and clean still run without
					// asking, and a different success message is shown.
					versioning.resetHardAndClean();
					future.complete(true);
					if (cleaningFiles) {
						// invokeAndWait holds this thread until the message call returns on the
						// event thread, so the refresh and the process reload come after it. When
						// no changes were found, the message is only queued.
						SwingTools.invokeAndWait(() -> SwingTools.showMessageDialog("versioning.reset_hard_success"));
					} else {
						SwingTools.invokeLater(() -> SwingTools.showMessageDialog("versioning.reset_hard_success_no_changes_discarded"));
					}

					VersionedRepositoryUtils.INSTANCE.logUsageStats(versionedRepo, "discard_local_changes");
					versionedRepo.refresh();
					updateOpenProcess();

				} catch (GitException e) {
					SwingTools.showSimpleErrorMessage("versioning.reset_hard_failed", e);
					LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
					future.completeExceptionally(e);
				} catch (InterruptedException e) {
					future.completeExceptionally(e);
					this.cancel();
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					// An ExecutionException from waiting on discardFuture is logged with its
					// cause, and no error dialog is shown.
					LogService.getRoot().log(Level.SEVERE, "Failed to get commit message unexpectedly", e.getCause());
					future.completeExceptionally(e);
				} catch (Exception e) {
					SwingTools.showSimpleErrorMessage("versioning.reset_hard_failed", e);
					LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
					future.completeExceptionally(e);
				}
			}

			/**
			 * Updates the currently open process if it was affected by the operation by reloading it from the repository.
			 */
			private void updateOpenProcess() {
				// The chain is empty when the main frame has no process or the process has no
				// repository location. In that case, or when the repository names differ, nothing
				// is reloaded.
				Optional<com.solrevex.Process> openProcess = Optional.of(SolreVexGUI.getMainFrame()).map(MainFrame::getProcess);
				if (openProcess.map(com.solrevex.Process::getRepositoryLocation)
						.map(RepositoryLocation::getRepositoryName)
						.filter(name -> name.equals(versionedRepo.getName()))
						.isPresent()) {
					try {
						// The process is loaded from its location on the progress thread, and only
						// the swap into the main frame is queued on the event thread.
						com.solrevex.Process newProcess = openProcess.get().getProcessLocation().load(null);
						SwingTools.invokeLater(() -> SolreVexGUI.getMainFrame().setOpenedProcess(newProcess));
					} catch (Exception e) {
						// if the process cannot be reloaded, replace it with a new empty process
						SolreVexGUI.getMainFrame().stopProcess();
						// Replacing the process with an empty one after stopping the old one keeps
						// discarded content off the screen, and enabling save lets the user store
						// the empty process.
						SolreVexGUI.getMainFrame().setProcess(new com.solrevex.Process(), true);
						SolreVexGUI.getMainFrame().SAVE_ACTION.setEnabled(true);
					}
				}
			}

			@Override
			public String getID() {
				return id;
			}
		};
		revertToThread.addDependency(id);
		revertToThread.setIndeterminate(true);
		revertToThread.start();
		return future;
	}

}
