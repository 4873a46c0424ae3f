/*
 * Collects the name and folder of a new local repository in two labelled text fields. A single
 * listener is attached to both fields and, after each edit, enables the caller's finish button
 * only while both trimmed texts are non-empty. makeLocalRepository then reads the trimmed texts,
 * refuses a name that is already taken, creates the filesystem repository and registers it with
 * the repository manager. The button's state before the first edit is left to the caller.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.I18N;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Asks for the name and the folder of a new local repository for temporary data, and makes it.
 * The finish button is enabled only while both are given.
 */
public class NewTemporaryRepositoryDialogLocalPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField nameField = new JTextField("Temporary Data", 24);
	private final JTextField folderField = new JTextField(24);

	public NewTemporaryRepositoryDialogLocalPanel(JButton finishButton, boolean suggestFolder) {
		super(new GridLayout(2, 2, 8, 8));
		if (suggestFolder) {
			// The suggested folder joins the repositories folder with the default name; it does
			// not follow later edits of the name.
			folderField.setText(new File(RepositoryManager.getRepositoriesFolder(), nameField.getText()).getAbsolutePath());
		}
		add(new JLabel(I18N.getGUILabel("model_explorer.temp_repository.name.label")));
		add(nameField);
		add(new JLabel(I18N.getGUILabel("model_explorer.temp_repository.folder.label")));
		add(folderField);
		DocumentListener check = new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Inserts and removals go through changedUpdate, so every kind of edit runs the
				// same check.
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				finishButton.setEnabled(!nameField.getText().trim().isEmpty() && !folderField.getText().trim().isEmpty());
			}
		};
		nameField.getDocument().addDocumentListener(check);
		folderField.getDocument().addDocumentListener(check);
	}

	/**
	 * Makes the repository in the folder and adds it to the repositories.
	 */
	public FilesystemRepositoryAdapter makeLocalRepository() throws RepositoryException {
		String name = nameField.getText().trim();
		for (com.solrevex.repository.Repository repository : RepositoryManager.getInstance(null).getRepositories()) {
			// The comparison uses the trimmed name and is exact and case-sensitive.
			if (repository.getName().equals(name)) {
				throw new RepositoryException("A repository named " + name + " exists already.");
			}
		}
		FilesystemRepositoryAdapter repository;
		try {
			repository = new FilesystemRepositoryAdapter(name, folderField.getText().trim(), true, null);
		} catch (java.io.FileNotFoundException e) {
			// Callers only have to handle RepositoryException; the original exception is kept as
			// the cause.
			throw new RepositoryException(e.getMessage(), e);
		}
		// Registration happens only after the repository was created without error.
		RepositoryManager.getInstance(null).addRepository(repository);
		return repository;
	}
}
