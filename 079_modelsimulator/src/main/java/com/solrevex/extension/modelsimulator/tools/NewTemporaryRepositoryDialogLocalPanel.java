package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ProgressListener;

import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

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
			folderField.setText(new File(RepositoryManager.getRepositoriesFolder(), nameField.getText()).getAbsolutePath());
		}
		add(new JLabel(I18N.getGUILabel("model_explorer.temp_repository.name.label")));
		add(nameField);
		add(new JLabel(I18N.getGUILabel("model_explorer.temp_repository.folder.label")));
		add(folderField);
		DocumentListener check = new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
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
			if (repository.getName().equals(name)) {
				throw new RepositoryException("A repository named " + name + " exists already.");
			}
		}
		LocalFilesystemRepository repository = new LocalFilesystemRepository(new LocalRepository(name, new File(folderField.getText().trim())));
		RepositoryManager.getInstance(null).addRepository(repository);
		return repository;
	}

	/** A local repository seen as a repository in a folder on disk. */
	private static final class LocalFilesystemRepository implements FilesystemRepositoryAdapter {

		private final LocalRepository local;

		private LocalFilesystemRepository(LocalRepository local) {
			this.local = local;
		}

		@Override
		public Path getRoot() {
			return local.getRoot();
		}

		@Override
		public String getName() {
			return local.getName();
		}

		@Override
		public RepositoryLocation getLocation() {
			return local.getLocation();
		}

		@Override
		public List<DataEntry> getDataEntries() throws RepositoryException {
			return local.getDataEntries();
		}

		@Override
		public List<Folder> getSubfolders() throws RepositoryException {
			return local.getSubfolders();
		}

		@Override
		public Folder createFolder(String name) throws RepositoryException {
			return local.createFolder(name);
		}

		@Override
		public IOObjectEntry createIOObjectEntry(String name, IOObject object, Operator callingOperator, ProgressListener listener)
				throws RepositoryException {
			return local.createIOObjectEntry(name, object, callingOperator, listener);
		}

		@Override
		public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
			return local.createProcessEntry(name, processXML);
		}
	}
}
