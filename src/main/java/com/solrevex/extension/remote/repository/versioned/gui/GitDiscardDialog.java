/*
 * Shows a summary text and a scrolling panel of the local changes, then reports the user's
 * decision through the caller's future: OK completes it with true, and disposing the dialog
 * completes it with false.
 */
package com.solrevex.extension.remote.repository.versioned.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.git.FileChanges;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

/**
 * Asks whether the local changes shown may be discarded. The future receives {@code true} when the user confirms,
 * {@code false} when the dialog is cancelled or closed.
 */
public class GitDiscardDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final CompletableFuture<Boolean> future;

	public GitDiscardDialog(Window owner, ModalityType modalityType, VersionedRepositoryAdapter repository, FileChanges fileChanges,
			CompletableFuture<Boolean> future) {
		super(owner, "versioning.discard", modalityType, repository.getName());
		this.future = future;
		JPanel content = new JPanel(new BorderLayout(5, 5));
		// The label's key is filled with the summary text built from the same changes listed
		// below.
		content.add(new ResourceLabel("versioning.discard_changes", VersionedRepositoryGuiUtils.INSTANCE.createChangesText(fileChanges)),
				BorderLayout.NORTH);
		content.add(new JScrollPane(VersionedRepositoryGuiUtils.INSTANCE.createChangedFilesPanel(repository, fileChanges)), BorderLayout.CENTER);
		layoutDefault(content, NORMAL, makeOkButton("versioning.discard"), makeCancelButton());
	}

	@Override
	protected void ok() {
		future.complete(true);
		super.ok();
	}

	@Override
	public void dispose() {
		// complete has no effect on a future that is already done, so false reaches the caller
		// only when the dialog is cancelled or closed before OK.
		future.complete(false);
		super.dispose();
	}
}
