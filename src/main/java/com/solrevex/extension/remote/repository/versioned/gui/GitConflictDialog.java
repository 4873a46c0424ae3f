/*
 * Builds a modeless dialog listing the given remote commits and, for each conflicting path, a row
 * with the file's label and a box offering every MergeSolution. The boxes are kept by path so that
 * OK can read each selection into a map and complete the caller's future with it. Disposing the
 * dialog completes the future with null instead.
 */
package com.solrevex.extension.remote.repository.versioned.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.git.GitCommit;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

/**
 * Lets the user choose, for each file that the local and the remote commits both change, which version the merge keeps.
 * The remote commits are listed above. The future receives the choices, or {@code null} when the dialog is cancelled or
 * closed (the pull is then dropped).
 */
public class GitConflictDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final CompletableFuture<Map<Path, MergeSolution>> future;
	/**
	 * Insertion order follows the conflict's paths, so the map handed on by OK lists the files in
	 * the order they were shown.
	 */
	private final Map<Path, JComboBox<MergeSolution>> choices = new LinkedHashMap<>();

	public GitConflictDialog(Window owner, VersionedRepositoryAdapter repository, MergeConflict conflict, List<GitCommit> commitsSince,
			CompletableFuture<Map<Path, MergeSolution>> future) {
		super(owner, "versioning.conflict", ModalityType.MODELESS, repository.getName());
		this.future = future;
		JPanel commits = new JPanel(new GridLayout(0, 1));
		commits.add(new ResourceLabel("versioning.conflict_remote_commits"));
		// A null commit list leaves only the heading.
		if (commitsSince != null) {
			for (GitCommit commit : commitsSince) {
				commits.add(new JLabel(commit.getAuthor().getName() + ": " + commit.getCommitMessage().trim()));
			}
		}
		JPanel files = new JPanel(new GridLayout(0, 2, 5, 5));
		for (Path path : conflict.getConflictingPaths()) {
			// A new box selects its first enum constant, so each file starts with that choice
			// until the user changes it.
			JComboBox<MergeSolution> choice = new JComboBox<>(MergeSolution.values());
			// The selected and focus flags are ignored, so every entry renders as the same plain
			// label.
			choice.setRenderer((list, value, index, selected, focus) -> new JLabel(
					I18N.getGUILabel("versioning.conflict_keep_" + value.name().toLowerCase())));
			choices.put(path, choice);
			files.add(VersionedRepositoryGuiUtils.INSTANCE.createEntryLabel(repository, path, true));
			files.add(choice);
		}
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(commits, BorderLayout.NORTH);
		content.add(new JScrollPane(files), BorderLayout.CENTER);
		layoutDefault(content, NORMAL, makeOkButton("versioning.resolve_conflict"), makeCancelButton());
	}

	@Override
	protected void ok() {
		Map<Path, MergeSolution> solutions = new LinkedHashMap<>();
		choices.forEach((path, choice) -> solutions.put(path, (MergeSolution) choice.getSelectedItem()));
		future.complete(solutions);
		super.ok();
	}

	@Override
	public void dispose() {
		// A future that OK already completed keeps its map; only a cancel or close delivers null.
		future.complete(null);
		super.dispose();
	}
}
