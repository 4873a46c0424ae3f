/*
 * Builds one grid row per database parameter the connection model holds, skipping any it lacks,
 * and ends with a stretching filler row. A checkbox flips the enabled flags of the composed and
 * manual URL parameters, and getUsedParameter reads the composed URL's flag to decide which of
 * them, and which URL parts, count. Every editor is disabled when the model is not editable, and
 * the password field writes its text back to its parameter as it changes.
 */
package com.solrevex.extension.jdbc.connection.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.tools.I18N;

/**
 * The basic tab: host, port and database (or a manual URL) and the credentials. Switching to the manual URL disables
 * the composed URL, which makes the manual one count.
 */
class JDBCBasicTab extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Next free grid row; addRow uses and advances it, and the filler row takes the value left at
	 * the end.
	 */
	private int row;

	JDBCBasicTab(JDialog parent, ConnectionModel model) {
		super(new GridBagLayout());
		setBorder(AbstractConnectionGUI.DEFAULT_PANEL_BORDER);
		String type = JDBCConnectionHandler.INSTANCE.getType();
		ConnectionParameterModel composedUrl = model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_URL);
		ConnectionParameterModel manualUrl = model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_URL_MANUAL);

		// Host, port and database in this order; a key the model does not hold gets no row.
		for (String key : new String[] { JDBCConnectionHandler.PARAM_DB_HOST, JDBCConnectionHandler.PARAM_DB_PORT,
				JDBCConnectionHandler.PARAM_DB_DATABASE }) {
			ConnectionParameterModel parameter = model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, key);
			if (parameter != null) {
				addRow(new ConnectionParameterLabel(parameter), AbstractConnectionGUI.addInformationIcon(
						new InjectableComponentWrapper(editable(new ConnectionParameterTextField(parameter), model), parameter), type, parameter, parent));
			}
		}
		if (composedUrl != null && manualUrl != null) {
			// Starts checked when the composed URL is disabled, so the box mirrors the stored
			// choice.
			JCheckBox manual = new JCheckBox(I18N.getGUILabel("connection.jdbc_connectors.manual_url"), !composedUrl.isEnabled());
			manual.setEnabled(model.isEditable());
			// Sets the two URL parameters to opposite enabled states on each change;
			// getUsedParameter relies on the composed URL's flag.
			manual.addItemListener(e -> {
				composedUrl.setEnabled(!manual.isSelected());
				manualUrl.setEnabled(manual.isSelected());
			});
			addRow(new JLabel(), manual);
			addRow(AbstractConnectionGUI.visibilityWrapper(new ConnectionParameterLabel(manualUrl), manualUrl), AbstractConnectionGUI.visibilityWrapper(
					new InjectableComponentWrapper(editable(new ConnectionParameterTextField(manualUrl), model), manualUrl), manualUrl));
		}
		ConnectionParameterModel user = model.getParameter(JDBCConnectionHandler.GROUP_CREDENTIALS, JDBCConnectionHandler.PARAM_CRED_USER);
		if (user != null) {
			addRow(new ConnectionParameterLabel(user), new InjectableComponentWrapper(editable(new ConnectionParameterTextField(user), model), user));
		}
		ConnectionParameterModel password = model.getParameter(JDBCConnectionHandler.GROUP_CREDENTIALS, JDBCConnectionHandler.PARAM_CRED_PASSWORD);
		if (password != null) {
			addRow(new ConnectionParameterLabel(password), new InjectableComponentWrapper(editable(passwordField(password), model), password));
		}
		// The filler row takes all extra height, so the rows above stay packed at the top.
		GridBagConstraints glue = new GridBagConstraints();
		glue.gridy = row;
		glue.weighty = 1;
		add(new JLabel(), glue);
	}

	/**
	 * Only ever disables; when the model is editable the components keep the enabled state Swing
	 * gives them.
	 */
	private static JComponent editable(JComponent component, ConnectionModel model) {
		if (!model.isEditable()) {
			component.setEnabled(false);
		}
		return component;
	}

	private static JPasswordField passwordField(ConnectionParameterModel parameter) {
		// The initial text is set before the listener is added, so creating the field does not
		// write to the parameter.
		JPasswordField field = new JPasswordField(parameter.getValue(), 20);
		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				String text = new String(field.getPassword());
				// Skips setValue when the text already equals the stored value, so document events
				// that change nothing leave the parameter alone.
				if (!Objects.equals(text, parameter.getValue())) {
					parameter.setValue(text);
				}
			}
		});
		return field;
	}

	/**
	 * Label in column 0, editor in column 1 stretching with the width; the bottom inset of 10
	 * spaces the rows apart.
	 */
	private void addRow(JComponent label, JComponent editor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 10, 8);
		add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(editor, c);
		row++;
	}

	/** The values of this tab that a value provider may inject: host, port, database, the URL in use and the credentials. */
	static List<ConnectionParameterModel> getUsedParameter(ConnectionModel model) {
		List<ConnectionParameterModel> used = new ArrayList<>();
		ConnectionParameterModel composedUrl = model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_URL);
		// A missing or disabled composed URL means the manual URL is in use, and host, port and
		// database are left out. Example: with the box checked and every parameter present, the
		// list is manual URL, user, password.
		if (composedUrl == null || !composedUrl.isEnabled()) {
			used.add(model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_URL_MANUAL));
		} else {
			used.add(model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_HOST));
			used.add(model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_PORT));
			used.add(model.getParameter(JDBCConnectionHandler.GROUP_DB_CONFIG, JDBCConnectionHandler.PARAM_DB_DATABASE));
		}
		used.add(model.getParameter(JDBCConnectionHandler.GROUP_CREDENTIALS, JDBCConnectionHandler.PARAM_CRED_USER));
		used.add(model.getParameter(JDBCConnectionHandler.GROUP_CREDENTIALS, JDBCConnectionHandler.PARAM_CRED_PASSWORD));
		// Drops parameters the model does not have, so the list holds only existing ones.
		used.removeIf(Objects::isNull);
		return used;
	}
}
