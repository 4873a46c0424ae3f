/*
 * Keeps one set of text fields shared by every action. Selecting a name in the list loads that
 * stored entry into them, and Save or OK turns them back into a field-based entry and stores it
 * with the connection service. The driver jar file has no field, so driverFile carries it from the
 * last shown entry into the next saved one. Cancel closes without storing, and OK closes only
 * after a successful store.
 */
package com.solrevex.extension.jdbc.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;

/**
 * The dialog of the legacy database connections of {@link DatabaseConnectionService}: a list of the entries and the
 * fields of the one selected; Save stores the fields as an entry, OK stores them and closes the dialog.
 */
public class ManageDatabaseConnectionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<String> names = new DefaultListModel<>();
	private final JList<String> list = new JList<>(names);
	private final JTextField name = new JTextField(20);
	private final JTextField urlPrefix = new JTextField(20);
	private final JTextField host = new JTextField(20);
	private final JTextField port = new JTextField(20);
	private final JTextField database = new JTextField(20);
	private final JTextField user = new JTextField(20);
	private final JPasswordField password = new JPasswordField(20);
	private final JTextField driver = new JTextField(20);
	/**
	 * Set only by show, so an entry built before any entry was shown gets a null driver file.
	 */
	private String driverFile;

	public ManageDatabaseConnectionsDialog() {
		super(null, "Manage Database Connections", Dialog.ModalityType.APPLICATION_MODAL);
		// The list holds names only; each selection looks the entry up again by name.
		DatabaseConnectionService.getConnectionEntries().forEach(e -> names.addElement(e.getName()));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			ConnectionEntry entry = DatabaseConnectionService.getConnectionEntry(list.getSelectedValue());
			// Ignores intermediate selection events and names the service does not resolve, so the
			// fields keep their contents then.
			if (!e.getValueIsAdjusting() && entry != null) {
				show(entry);
			}
		});

		// Insertion order fixes the order of the form rows; the password field fits in this map
		// because it is a text field too.
		Map<String, JTextField> fields = new LinkedHashMap<>();
		fields.put("Name", name);
		fields.put("URL prefix", urlPrefix);
		fields.put("Host", host);
		fields.put("Port", port);
		fields.put("Database", database);
		fields.put("User", user);
		fields.put("Password", password);
		fields.put("Driver class", driver);
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		fields.forEach((label, field) -> {
			c.gridx = 0;
			c.weightx = 0;
			form.add(new JLabel(label), c);
			c.gridx = 1;
			c.weightx = 1;
			form.add(field, c);
		});

		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(e -> save());
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> ok());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(saveButton);
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.WEST);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter triggers OK, so it validates and stores just like the button.
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(null);
	}

	/** Selects the entry in the list and shows its fields. */
	public void setSelectedEntry(ConnectionEntry entry) {
		// show is called directly as well, so the fields fill even when the name is not in the
		// list or the selection listener finds no stored entry.
		list.setSelectedValue(entry.getName(), true);
		show(entry);
	}

	private void show(ConnectionEntry entry) {
		name.setText(entry.getName());
		urlPrefix.setText(entry.getProperties().getUrlPrefix());
		String[] drivers = entry.getProperties().getDriverClasses();
		// Only the first driver class is shown, and saving writes back just this one.
		driver.setText(drivers.length > 0 ? drivers[0] : "");
		driverFile = entry.getProperties().getDriverJarFile();
		user.setText(entry.getUser());
		password.setText(new String(entry.getPassword()));
		// Entries other than field entries hold no host, port or database, so those fields are
		// cleared instead of keeping the previous entry's values.
		if (entry instanceof FieldConnectionEntry) {
			FieldConnectionEntry fieldEntry = (FieldConnectionEntry) entry;
			host.setText(fieldEntry.getHost());
			port.setText(fieldEntry.getPort());
			database.setText(fieldEntry.getDatabase());
		} else {
			host.setText("");
			port.setText("");
			database.setText("");
		}
	}

	/**
	 * The entry the fields describe, or null where a name or URL prefix is missing or the port is no number (told in a
	 * message where errors are shown).
	 */
	protected FieldConnectionEntry checkFields(boolean showErrors) {
		String error = null;
		// Checks run in this order, and only the first failure is reported.
		if (name.getText().trim().isEmpty()) {
			error = "The connection needs a name.";
		} else if (urlPrefix.getText().trim().isEmpty()) {
			error = "The connection needs a URL prefix (e.g. jdbc:postgresql://).";
		} else if (!port.getText().trim().matches("\\d*")) {
			error = "The port must be a number.";
		}
		if (error != null) {
			if (showErrors) {
				JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
			}
			return null;
		}
		// Example: a port of " 5432 " yields "5432", and a blank one yields null.
		String portText = port.getText().trim().isEmpty() ? null : port.getText().trim();
		String driverClass = driver.getText().trim();
		// The separator is always a slash, and the trimmed name names both the properties and the
		// entry.
		JDBCProperties properties = new JDBCProperties(name.getText().trim(), portText, urlPrefix.getText().trim(), "/",
				driverClass.isEmpty() ? new String[0] : new String[] { driverClass }, driverFile);
		return new FieldConnectionEntry(name.getText().trim(), properties, host.getText().trim(), portText,
				database.getText().trim(), user.getText().trim(), password.getPassword(), new Properties(), null);
	}

	/** Stores the entry of the fields (in place of one of its name) and lists it; false where the fields are invalid. */
	private boolean save() {
		// Validation messages are shown here, so a false return has already told the user why.
		FieldConnectionEntry entry = checkFields(true);
		if (entry == null) {
			return false;
		}
		try {
			DatabaseConnectionService.saveConnectionEntry(entry);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot save the connection: " + e.getMessage(), getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Saving under an existing name leaves the list unchanged; a new name is appended.
		if (!names.contains(entry.getName())) {
			names.addElement(entry.getName());
		}
		// When this changes the selection, the listener reloads the stored entry into the fields.
		list.setSelectedValue(entry.getName(), true);
		return true;
	}

	/** Stores the entry of the fields and closes the dialog; invalid fields keep it open. */
	protected void ok() {
		// A failed check or store returns false and leaves the dialog open with its fields as
		// typed.
		if (save()) {
			dispose();
		}
	}
}
