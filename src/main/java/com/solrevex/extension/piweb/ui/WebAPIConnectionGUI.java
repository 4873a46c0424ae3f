/*
 * Builds the editing dialog for a PI Web API connection by supplying a prepared Swing component
 * for each known parameter. Choice parameters use combo boxes that show translated labels; these
 * labels are mapped back to stored values through two parallel option tables, built once in a
 * static block. A listener on the authentication method enables or disables the user and password
 * fields.
 */
package com.solrevex.extension.piweb.ui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class WebAPIConnectionGUI extends DefaultConnectionGUI {

	/**
	 * Authentication values for which the user and password fields are enabled.
	 */
	private static final Set<String> CREDENTIALS_REQUIRED = new HashSet<>(Arrays.asList("basic", "windows"));

	/**
	 * OPTIONS holds stored values and I18N_OPTIONS the labels at the same indexes; toValue and
	 * toI18n rely on this alignment.
	 */
	private static final Map<String, String[]> OPTIONS = new HashMap<>();

	private static final Map<String, String[]> I18N_OPTIONS = new HashMap<>();

	static {
		OPTIONS.put("auth_method", new String[]{"none", "basic", "windows-sso"});
		OPTIONS.put("trust_strategy", new String[]{"system", "self-signed", "all"});
		for (Map.Entry<String, String[]> entry : OPTIONS.entrySet()) {
			String[] values = entry.getValue();
			String[] i18n = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// The label key is the parameter name plus the value, for example
				// "auth_method.basic"; the raw value is the fallback label.
				i18n[i] = ConnectionI18N.getParameterName("piweb:apiconnection", "basic", entry.getKey() + "." + value, value);
			}
			I18N_OPTIONS.put(entry.getKey(), i18n);

		}
	}

	/**
	 * Prebuilt input per parameter name, filled once in the constructor and read by
	 * getParameterInputComponent.
	 */
	private final Map<String, JComponent> components = new HashMap<>();

	WebAPIConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);

		ConnectionModel model = getConnectionModel();
		ConnectionParameterModel authMethod = model.getParameter("basic", "auth_method");
		ConnectionParameterModel user = model.getParameter("basic", "user");
		ConnectionParameterModel secret = model.getParameter("basic", "password");

		components.put("endpoint", new ConnectionParameterTextField(model.getParameter("basic", "endpoint")));
		components.put("root_path", new ConnectionParameterTextField(model.getParameter("basic", "root_path")));
		components.put("auth_method", getComboBox(model.getParameter("basic", "auth_method")));
		components.put("user", visibilityWrapper(new ConnectionParameterTextField(user), user));
		components.put("password", visibilityWrapper(new ConnectionParameterTextField(secret), secret));
		components.put("trust_strategy", getComboBox(model.getParameter("basic", "trust_strategy")));
		components.put("host_verification", new ConnectionParameterCheckBox("piweb:apiconnection", model.getParameter("basic", "host_verification")));

		// Runs on each change of the method: both fields are enabled only when the new value is in
		// CREDENTIALS_REQUIRED, so "basic" enables them and "none" disables them.
		authMethod.valueProperty().addListener(
				(observable, oldValue, newValue) -> {
					boolean credentialsRequired = CREDENTIALS_REQUIRED.contains(newValue);
					user.setEnabled(credentialsRequired);
					secret.setEnabled(credentialsRequired);
				}
		);
	}

	/**
	 * A name without an entry in components returns null.
	 */
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		return components.get(parameter.getName());
	}

	private JComponent getComboBox(ConnectionParameterModel parameter) {
		String name = parameter.getName();
		String[] i18n = I18N_OPTIONS.get(name);
		final JComboBox<String> comboBox = new JComboBox<>(i18n);
		comboBox.setEditable(false); // set this to true when you want to allow custom choices
		comboBox.setEnabled(parameter.isEditable());
		// The first option is selected before the stored value is applied, so a null value leaves
		// the first option shown; an unknown stored value also lands on index 0 through toI18n.
		comboBox.setSelectedItem(i18n[0]);
		if (parameter.getValue() != null) {
			comboBox.setSelectedItem(toI18n(name, parameter.getValue()));
		}
		// Only SELECTED events write back, so the deselect event for the previous item does not
		// overwrite the model.
		comboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				parameter.setValue(toValue(name, event.getItem().toString()));
			}
		});
		return new InjectableComponentWrapper(comboBox, parameter);
	}

	private String toValue(String parameter, String i18n) {
		List<String> wrapper = Arrays.asList(I18N_OPTIONS.get(parameter));
		// An unknown label falls back to index 0; for trust_strategy an unrecognised label yields
		// "system".
		int index = Math.max(0, wrapper.indexOf(i18n));
		return OPTIONS.get(parameter)[index];
	}

	private String toI18n(String parameter, String value) {
		List<String> wrapper = Arrays.asList(OPTIONS.get(parameter));
		// The same fallback applies in reverse: toI18n("trust_strategy", "all") finds index 2 and
		// returns the third translated label, while an unknown value returns the first.
		int index = Math.max(0, wrapper.indexOf(value));
		return I18N_OPTIONS.get(parameter)[index];
	}
}
