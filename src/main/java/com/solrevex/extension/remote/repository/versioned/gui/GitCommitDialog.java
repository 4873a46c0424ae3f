/*
 * Asks for a commit message beside a scrolling panel of the changed files and passes the answer to
 * the caller through its future. OK completes the future with the trimmed message, and disposing
 * the dialog completes it with null.
 */
package com.solrevex.extension.remote.repository.versioned.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.git.FileChanges;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

/**
 * Asks for the message of a commit, showing the files it changes. The future receives the message, or {@code null} when
 * the dialog is cancelled or closed.
 */
public class GitCommitDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final CompletableFuture<String> future;
	private final JTextArea messageArea = new JTextArea(4, 40);

	public GitCommitDialog(Window owner, ModalityType modalityType, VersionedRepositoryAdapter repository, FileChanges fileChanges,
			CompletableFuture<String> future) {
		super(owner, "versioning.commit", modalityType, repository.getName());
		this.future = future;
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(new JScrollPane(VersionedRepositoryGuiUtils.INSTANCE.createChangedFilesPanel(repository, fileChanges)), BorderLayout.CENTER);
		JPanel messagePanel = new JPanel(new BorderLayout());
		messagePanel.add(new ResourceLabel("versioning.commit_message"), BorderLayout.NORTH);
		messagePanel.add(new JScrollPane(messageArea), BorderLayout.CENTER);
		content.add(messagePanel, BorderLayout.SOUTH);
		JButton okButton = makeOkButton("versioning.commit_and_push");
		layoutDefault(content, NORMAL, okButton, makeCancelButton());
	}

	/** Commits with the message; an empty message is not taken. */
	@Override
	protected void ok() {
		// Trimming makes a message of only spaces count as empty, so the dialog stays open, the
		// future stays pending, and focus returns to the text area.
		String message = messageArea.getText().trim();
		if (message.isEmpty()) {
			messageArea.requestFocusInWindow();
			return;
		}
		future.complete(message);
		super.ok();
	}

	@Override
	public void dispose() {
		// CompletableFuture.complete does nothing once the future is done, so after OK this null
		// is ignored, and only a cancel or close delivers it.
		future.complete(null);
		super.dispose();
	}
}
