package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

/**
 * Reads in Google Storage parameters from the underlying {@link ConnectionModel}.
 */
public class GoogleStorageGUI extends AbstractConnectionGUI {

	/**
	 * Shared resource key for the file chooser, the progress thread and the error message of the
	 * JSON import.
	 */
	private static final String GOOGLE_ACCOUNT_JSON_KEY = "google_account_json";

	/**
	 * Creates a new GUI for a Google Storage {@link ConnectionInformation}.
	 *
	 * @param parent
	 * 		the parent window
	 * @param connection
	 *        the Google Storage connection that defines the parameters
	 * @param location
	 * 		the location of the connection
	 * @param editable
	 * 		the parameter determining whether the contents can be edited
	 */
	public GoogleStorageGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		// Always exactly two entries: the project ID plus one credential parameter.
		List<ConnectionParameterModel> injectableParameters = new ArrayList<>(2);

		// add project ID
		injectableParameters.add(group.getParameter("project_id"));

		// add account info or OAuth access
		ConnectionParameterModel useAccount = group.getParameter("use_service_account");
		// A null value or anything other than "true" (case-insensitive) selects the OAuth access
		// token.
		if (Boolean.parseBoolean(useAccount.getValue())) {
			injectableParameters.add(group.getParameter("private_key_file_content"));
		} else {
			injectableParameters.add(group.getParameter("access_token"));
		}
		return injectableParameters;
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		// main panel to add stuff
		JPanel panel = new JPanel(new GridBagLayout());

		// where to add the auth parameters
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;

		// auth type specific panel
		gbc.insets = new Insets(15, 32, 0, 32);
		JPanel components = new JPanel(new GridBagLayout());
		fillInParameters(components, connectionModel.getType(), groupModel);
		panel.add(components, gbc);

		// add an empty filler label to push everything up
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		panel.add(new JLabel(), gbc);

		return panel;
	}

	/**
	 * Fills in the parameters based on the connection authentication type.
	 *
	 * @param components the panel to place to components in
	 * @param type the connection type
	 * @param group the parameter group
	 */
	private void fillInParameters(JPanel components, String type, ConnectionParameterGroupModel group) {
		// get or create parameters
		ConnectionParameterModel projectID = getOrCreateParameter(group, "project_id");
		ConnectionParameterModel useAccount = getOrCreateParameter(group, "use_service_account");
		// Defaulting to "false" matters for the bindings below: a null value matches neither
		// "true" nor "false", so both credential fields would stay disabled.
		if (useAccount.getValue() == null) {
			useAccount.setValue(Boolean.FALSE.toString());
		}
		ConnectionParameterModel privateKey = getOrCreateParameter(group, "private_key_file_content");
		ConnectionParameterModel accessToken = getOrCreateParameter(group, "access_token");

		// set up the state of the dependent parameters
		boolean usingAccount = Boolean.parseBoolean(useAccount.getValue());
		// Sets the initial state; in read-only mode this is never updated afterwards, because the
		// bindings are only made when editable.
		privateKey.setEnabled(usingAccount);
		accessToken.setEnabled(!usingAccount);

		// only bind (enabled) if we are in edit mode
		if (getConnectionModel().isEditable()) {
			// The enabled state of the two credential fields follows the checkbox value, so
			// exactly one of them is enabled while the value is "true" or "false".
			privateKey.enabledProperty().bind(useAccount.valueProperty().isEqualTo(Boolean.TRUE.toString()));
			accessToken.enabledProperty().bind(useAccount.valueProperty().isEqualTo(Boolean.FALSE.toString()));
		}

		// get all parameters
		ConnectionParameterModel[] parameters = new ConnectionParameterModel[]{
				projectID,
				useAccount,
				privateKey,
				accessToken};

		Map<String, JComponent> labels = new HashMap<>(parameters.length);
		Dimension labelDimension = null;
		for (ConnectionParameterModel parameter : parameters) {
			// create label for parameter
			JComponent label = new ConnectionParameterLabel(type, parameter);
			labels.put(parameter.getName(), label);
			Dimension preferredSize = label.getPreferredSize();
			// Tracks the widest label; all labels are later given this size so the input column
			// lines up.
			if(labelDimension == null || preferredSize.getWidth() > labelDimension.getWidth()) {
				labelDimension = new Dimension(preferredSize);
			}
		}

		GridBagConstraints left = new GridBagConstraints();
		GridBagConstraints right = new GridBagConstraints();

		// right hand (input fields) should take up remaining space
		right.weightx = 1;

		// add some gap under components
		left.insets = new Insets(0,0,12,16);
		right.fill = GridBagConstraints.HORIZONTAL;
		left.fill = GridBagConstraints.HORIZONTAL;
		right.insets = new Insets(0, 0, 12, 0);

		left.gridx = 0;
		right.gridx = 1;

		// Project ID
		left.insets.left = 4;
		components.add(labels.get("project_id"), left);
		components.add(getParameterInputComponent(type, projectID), right);

		// use service account
		left.gridwidth = 1;
		left.insets.left = 0;
		// The checkbox sits in the label column; its information icon goes in the input column.
		components.add(getParameterInputComponent(type, useAccount), left);
		components.add(addInformationIcon(new JPanel(), type, useAccount, getParentDialog()), right);

		// private key (service account)
		left.insets.left = 24;
		components.add(visibilityWrapper(labels.get("private_key_file_content"), privateKey), left);
		components.add(getParameterInputComponent(type, privateKey), right);

		// access token (OAuth)
		components.add(visibilityWrapper(labels.get("access_token"), accessToken), left);
		components.add(getParameterInputComponent(type, accessToken), right);

		// Effectively final copy for the lambda; never null because the parameter array is not
		// empty.
		Dimension finalLabelDimension = labelDimension;
		labels.forEach((n, l) -> {
			l.setPreferredSize(finalLabelDimension);
			l.setMinimumSize(finalLabelDimension);
		});
	}

	/**
	 * Returns a Google Storage parameter from the group, or creates a new one if missing
	 */
	private ConnectionParameterModel getOrCreateParameter(ConnectionParameterGroupModel group, String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			return parameter;
		} else {
			// create new parameter
			// sensitive parameters should not be stored in plaintext
			boolean isEncrypted = "access_token".equals(paramName)
					|| "private_key_file_content".equals(paramName);
			// add to group
			group.addOrSetParameter(paramName, "", isEncrypted, null, true);
			return group.getParameter(paramName);
		}
	}

	/**
	 * Creates the parameter component object that corresponds to the parameter's value type.
	 *
	 * @param type the connection type
	 * @param parameter the parameter
	 * @return the parameter component
	 */
	private JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		String paramName = parameter.getName();
		boolean isEditable = getConnectionModel().isEditable();

		// if we are not in edit mode, texts should be normal texts (no passwords/checkboxes/etc)
		if (!isEditable && !"use_service_account".equals(paramName) ||
				// also if it is a project ID
				"project_id".equals(paramName)){
			// TextComponent
			ConnectionParameterTextField textField = new ConnectionParameterTextField(type, parameter);
			return visibilityWrapper(addInformationIcon(textField, type, parameter, getParentDialog()), parameter);
		}

		switch (paramName) {
			// Checkbox
			case "use_service_account":
				return new ConnectionParameterCheckBox(type, parameter);

			// Google Account JSON
			case "private_key_file_content": {
				// create password field with a button that will read in JSON file contents
				JPanel privateKeyPanel = new JPanel(new GridBagLayout());
				// A password editor masks the key contents.
				JComponent textField = getParameterTypeEditorComponent(type, parameter, new ParameterTypePassword("",""));

				// create json file reading action
				ResourceAction jsonAction = new ResourceAction(true, "choose_file") {
					@Override
					protected void loggedActionPerformed(ActionEvent e) {
						// The window is resolved at click time, since the panel may not be inside
						// a window when it is created.
						readJsonFile(SwingUtilities.getWindowAncestor(privateKeyPanel), parameter, this);
					}
				};

				// button to trigger action
				JButton openJson = new JButton(jsonAction);
				// The loading animation shows while the action is disabled during a file read.
				openJson.setDisabledIcon(SwingTools.createIcon("16/loading.gif"));

				// combine button and text field
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weightx = 1;
				privateKeyPanel.add(textField, gbc);
				gbc.gridx++;
				gbc.weightx = 0;
				gbc.insets = new Insets(0, 5, 0, 0);
				privateKeyPanel.add(openJson, gbc);

				return visibilityWrapper(addInformationIcon(new InjectableComponentWrapper(privateKeyPanel, parameter), type,
						parameter, getParentDialog()), parameter);
			}

			// OAuth
			case "access_token": {
				JComponent oauthInput = getParameterTypeEditorComponent(type, parameter,
						new ParameterTypeOAuth("", "", GoogleServiceConnectionConfigurator.GOOGLE_OAUTH));
				return visibilityWrapper(addInformationIcon(new InjectableComponentWrapper(oauthInput, parameter), type,
						parameter, getParentDialog()), parameter);
			}
			default:
				return new JPanel();
		}
	}

	/**
	 * Creates a parameter component for the parameter, based on the given parameter type instead of just using a
	 * {@link ConnectionParameterTextField}.
	 *
	 * @param type the connection type
	 * @param parameter the parameter
	 * @param parameterType the new parameter type
	 * @return the parameter component
	 */
	private JComponent getParameterTypeEditorComponent(String type, ConnectionParameterModel parameter, ParameterType parameterType) {
		// instantiate the right component based on the parameter type
		PropertyValueCellEditor editor = PropertyPanel.instantiateValueCellEditor(parameterType, null);
		// Falls back to a plain text field when the editor is not a DefaultRMCellEditor.
		if (!(editor instanceof DefaultRMCellEditor)) {
			return new ConnectionParameterTextField(type, parameter);
		}

		DefaultRMCellEditor cellEditor = (DefaultRMCellEditor) editor;
		// listen for 'accept' click
		cellEditor.addCellEditorListener(new CellEditorListener() {
			@Override
			public void editingStopped(ChangeEvent e) {
				// The model is only written when editing stops; cancelling leaves the value
				// unchanged.
				parameter.setValue(((String) editor.getCellEditorValue()));
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				// do nothing on cancel
			}
		});
		// No table is involved, so the table argument is null and row and column are 0.
		JComponent editorComponent = (JComponent) editor.getTableCellEditorComponent(null, parameter.getValue(), false, 0, 0);

		// add listener for injected values
		parameter.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Pushes values set on the model, e.g. injected ones, into the editor's text
			// component.
			if (Objects.equals(oldValue, newValue)) {
				return;
			}

			JTextComponent textComponent = (JTextComponent) cellEditor.getComponent();
			// Skips text the field already shows, so edits from the field itself don't reset it.
			if (Objects.equals(textComponent.getText(), newValue)) {
				return;
			}
			textComponent.setText(newValue);
		});

		return editorComponent;
	}

	private static void readJsonFile(Window parent, ConnectionParameterModel parameter, ResourceAction action) {
		// prompt user to select the file
		File selectedFile = SwingTools.chooseFile(parent, GOOGLE_ACCOUNT_JSON_KEY, null, true, false, "json", "Json", true);
		// Null means the chooser was cancelled; nothing changes.
		if (selectedFile == null) {
			return;
		}

		// update GUI and read the JSON file on a background thread
		action.setEnabled(false);
		ProgressThread readingThread = new ProgressThread(GOOGLE_ACCOUNT_JSON_KEY) {
			@Override
			public void run() {
				try (BufferedReader reader = Files.newBufferedReader(selectedFile.toPath())) {
					// read in JSON file contents
					String content = reader.lines().collect(Collectors.joining("\n"));
					SwingTools.invokeLater(() -> parameter.setValue(content));
				} catch (IOException | UncheckedIOException e) {
					SwingTools.showSimpleErrorMessage(parent, GOOGLE_ACCOUNT_JSON_KEY, e, selectedFile);
				} finally {
					// Re-enabled on the event thread after both success and failure.
					SwingTools.invokeLater(() -> action.setEnabled(true));
				}
			}
		};
		// No progress is tracked while reading, so the bar is indeterminate.
		readingThread.setIndeterminate(true);
		readingThread.start();
	}
}
