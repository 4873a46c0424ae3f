/*
 * A dialog asking for a new deployment location. Create checks the required fields, makes the
 * repository folder and its parents, and builds the location from the entered values and the
 * optional stored connections. The location records whether the folder sits in a remote
 * repository. Any failure is logged and shown, and the dialog stays open for another try.
 */
package com.solrevex.extension.mdm.gui.locations;

import com.solrevex.extension.mdm.ConnectionInfo;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.gui.FormDialog;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Asks for a new deployment location: its repository folder (made where missing), name, description and, optionally,
 * the stored connections of the logging database (monitoring) and of the email server. Modal;
 * {@link #getDeploymentLocation()} is null where it was cancelled.
 */
public class NewLocationWizard extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField folderField = new JTextField(40);
	private final JTextField nameField = new JTextField(40);
	private final JTextField descriptionField = new JTextField(40);
	private final JCheckBox monitoringBox = new JCheckBox("Monitoring");
	private final JTextField monitoringField = new JTextField(40);
	private final JCheckBox emailBox = new JCheckBox("Email");
	private final JTextField emailField = new JTextField(40);
	/**
	 * Stays null until a create succeeds.
	 */
	private DeploymentLocation location;

	public NewLocationWizard(JFrame owner) {
		super(owner, "New Deployment Location");
		addRow("Repository Folder:", folderField);
		addRow("Name:", nameField);
		addRow("Description:", descriptionField);
		addRow(monitoringBox, monitoringField);
		addRow(emailBox, emailField);
		addButtons("Create", this::create);
	}

	private void create() {
		try {
			// Folder and name must be non-blank, checked before the repository is touched. The
			// description may be empty and is passed untrimmed.
			if (nameField.getText().trim().isEmpty() || folderField.getText().trim().isEmpty()) {
				throw new IllegalArgumentException("Please enter a folder and a name.");
			}
			RepositoryLocation folder = new RepositoryLocation(folderField.getText().trim());
			// Folders are created before the connection fields are read by the argument evaluation
			// below, so a checked box with an empty connection path fails after the folder already
			// exists.
			folder.createFoldersRecursively();
			location = new DeploymentLocation(folder, nameField.getText().trim(), descriptionField.getText(), monitoringBox.isSelected(),
					connection(monitoringBox, monitoringField), emailBox.isSelected(), connection(emailBox, emailField),
					folder.getRepository() instanceof RemoteRepository);
			// Disposed only when the location was built without an exception.
			dispose();
		} catch (Exception ex) {
			LogService.getRoot().log(Level.WARNING, "Cannot create the deployment location: " + ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, "Cannot create the deployment location: " + ex.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns null for an unchecked box, whatever the text field holds. A checked box with blank
	 * text throws, which reaches create's catch. Otherwise the connection is named after the last
	 * segment of its path, so "/conn/logdb" is named "logdb".
	 */
	private static ConnectionInfo connection(JCheckBox used, JTextField field) {
		if (!used.isSelected()) {
			return null;
		}
		if (field.getText().trim().isEmpty()) {
			throw new IllegalArgumentException("Please enter the location of the stored connection.");
		}
		RepositoryLocation connection = new RepositoryLocation(field.getText().trim());
		return new ConnectionInfo(connection.getName(), connection);
	}

	public DeploymentLocation getDeploymentLocation() {
		return location;
	}
}
