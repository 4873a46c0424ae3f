/*
 * Shows a dialog with a file path and a repository location. On Finish it streams the file's bytes
 * into a new blob at that location, tagged with the content type probed from the file.
 */
package com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport;

import java.awt.GridLayout;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

/** Copies a file, byte for byte, into the repository as a blob entry. */
public class BlobImportWizard extends DataImportWizard {

	private static final long serialVersionUID = 1L;

	private final JTextField fileField = new JTextField(30);
	private final JTextField locationField = new JTextField(30);

	public BlobImportWizard() {
		super("Import File");
		fileField.setName("file");
		locationField.setName("location");
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel("File:"));
		fields.add(fileField);
		fields.add(new JLabel("Repository location:"));
		fields.add(locationField);
		setContent(fields);
	}

	@Override
	protected void finish() throws Exception {
		// Both fields are trimmed, so leading or trailing spaces typed into the dialog do not
		// become part of the path or the location.
		File file = new File(fileField.getText().trim());
		RepositoryLocation location = new RepositoryLocation(locationField.getText().trim());
		// The try-with-resources closes the blob's stream after the copy, also when reading the
		// file fails.
		try (OutputStream out = RepositoryManager.getInstance(null).createBlob(location).openOutputStream(Files.probeContentType(file.toPath()))) {
			Files.copy(file.toPath(), out);
		}
	}
}
