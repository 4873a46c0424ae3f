/*
 * Connection editor that builds on the default GUI. For an editable "basic" group it adds a row
 * with a text field and a file chooser for a secure connect bundle zip, and it forces that group's
 * parameters into a fixed order. Before the connection is handed out, the chosen bundle is copied
 * into a temporary folder and that copy becomes the connection model's only extra file.
 * fileNameField is created while building the group and read when the connection is fetched, so
 * the bundle is only picked up if the editable basic group was built first.
 */
package com.solrevex.extension.nosql.gui.datastax;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class AstraConnectionGUI extends DefaultConnectionGUI {

	/**
	 * The parameters shown in the "basic" group, in display order; missing ones are created by
	 * createAndGet.
	 */
	private static final List<String> ORDERED_PARAMETERS = Arrays.asList("username", "password", "keyspace", "concurrency");
	/**
	 * Used both as the prefix of the temporary directory and as the name of the fallback folder.
	 */
	public static final String TMP_PREFIX = "astra_sec_bundle";

	/**
	 * Stays null unless the editable basic group was built; null turns
	 * prepareSecureConnectionBundle into a no-op.
	 */
	private JTextField fileNameField;

	public AstraConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		JComponent componentForGroup = super.getComponentForGroup(groupModel, connectionModel);
		if (groupModel.getName().equals("basic") && connectionModel.isEditable()) {
			// The group component's first child is taken as the parameter grid; if it is not a
			// JPanel the group is returned without the bundle row.
			Component subComponent = componentForGroup.getComponent(0);
			if (subComponent instanceof JPanel) {
				JPanel parameters = (JPanel) subComponent;
				final GridBagConstraints left = new GridBagConstraints();
				final GridBagConstraints right = new GridBagConstraints();
				right.weightx = 1;

				left.insets = new Insets(0, 0, 12, 16);
				left.fill = GridBagConstraints.HORIZONTAL;
				right.fill = GridBagConstraints.HORIZONTAL;
				right.insets = new Insets(0, 0, 12, 0);
				left.gridwidth = 1;
				// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the input ends the row
				// the label began.
				right.gridwidth = 0;

				parameters.add(new ConnectionParameterLabel(connectionModel.getType(), groupModel.getName(), "cloud_secure_connect_bundle"),
						left);
				fileNameField = new JTextField();
				final JPanel inputField = new JPanel(new GridBagLayout());
				GridBagConstraints inputGBC = new GridBagConstraints();
				inputGBC.fill = GridBagConstraints.HORIZONTAL;
				inputGBC.weightx = 1.0;
				inputField.add(fileNameField, inputGBC);
				// The text field takes all extra width while the button keeps its natural size.
				inputGBC.fill = GridBagConstraints.NONE;
				inputGBC.weightx = 0.0;
				inputField.add(createFileButton(fileNameField), inputGBC);
				parameters.add(addInformationIcon(inputField, connectionModel.getType(), groupModel.getName(),
						"cloud_secure_connect_bundle", getParentDialog()), right);
			}
			return componentForGroup;
		}
		return componentForGroup;
	}

	@Override
	public ConnectionInformation getConnection() {
		// Runs on every call, so each call makes a fresh copy of the bundle before the superclass
		// builds the connection.
		prepareSecureConnectionBundle();
		return super.getConnection();
	}

	@Override
	protected List<ConnectionParameterModel> orderedParameters(ConnectionParameterGroupModel groupModel) {
		// The "basic" group is forced into the fixed order below. Any listed parameter that is missing
		// is created with an empty value, and parameters not in the list are left out.
		if (!groupModel.getName().equals("basic")) {
			return super.orderedParameters(groupModel);
		}
		// Names the group lacks are added through createAndGet; any name that still yields null is
		// dropped by the filter.
		return ORDERED_PARAMETERS.stream()
				.map(parameterName -> Optional.ofNullable(groupModel.getParameter(parameterName))
						.orElseGet(() -> createAndGet(groupModel, parameterName))).filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	private ConnectionParameterModel createAndGet(ConnectionParameterGroupModel groupModel, String parameterName) {
		// Registers the missing parameter with an empty value so the field still appears; the
		// third argument is true only for "password".
		groupModel.addOrSetParameter(parameterName, "", "password".equals(parameterName), "", true);
		return groupModel.getParameter(parameterName);
	}

	private JButton createFileButton(JTextField fileNameField) {
		JButton selectFileButton = new JButton(new ResourceAction(true, "choose_file") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				// Blank text gives null, so the chooser opens with no preselected file.
				File file = Optional.of(fileNameField.getText()).filter(StringUtils::isNotBlank).map(File::new).orElse(null);
				File selectedFile = SwingTools.chooseFile(getParentDialog(), file, true, false, "zip", "secure bundle file");
				if (selectedFile != null) {
					AstraConnectionGUI.this.fileNameField.setText(selectedFile.getAbsolutePath());
				}
			}
		});
		selectFileButton.setMargin(new Insets(0, 0, 0, 0));
		return selectFileButton;
	}

	private void prepareSecureConnectionBundle() {
		if (fileNameField == null) {
			return;
		}
		String fileName = fileNameField.getText();
		// With no bundle chosen the existing extra files are left untouched.
		if (!StringUtils.isNotBlank(fileName)) {
			return;
		}
		Path secureBundlePath = Paths.get(fileName);
		Path tempDir;
		try {
			// Each call gets a new uniquely named directory, so earlier copies are not
			// overwritten.
			tempDir = Files.createTempDirectory(TMP_PREFIX);
		} catch (IOException e) {
			// fall back to a folder inside the extension's directory
			tempDir = FileSystemService.getPluginSolreVexDir("nosql").toPath().resolve(TMP_PREFIX);
			// The fixed fallback folder is emptied first, because the copy below does not replace
			// an existing file.
			FileUtils.deleteQuietly(tempDir.toFile());
			try {
				Files.createDirectories(tempDir);
			} catch (IOException ioe) {
				// Both failures go into one logged exception; the extra files stay as they were.
				ioe.addSuppressed(e);
				LogService.getRoot().log(Level.WARNING, "error.astra.tmp_folder_creation", ioe);
				return;
			}
		}
		try {
			// The copy always gets the fixed name secure-connect.zip; the returned target path
			// replaces the source path.
			secureBundlePath = Files.copy(secureBundlePath, tempDir.resolve("secure-connect.zip"));
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "error.astra.copy_secure_bundle", e);
			return;
		}
		ObservableList<Path> otherFiles = getConnectionModel().getOtherFiles();
		// Cleared only after a successful copy, so the list then holds just the newest bundle
		// copy.
		otherFiles.clear();
		otherFiles.add(secureBundlePath);
	}
}
