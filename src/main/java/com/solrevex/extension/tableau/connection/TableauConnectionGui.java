/*
 * Builds the Swing editor for the server connection's setup parameters, creating one input
 * component per parameter name up front and handing them out when the base dialog asks. The
 * authentication method is shown as a combo box of localized labels, translated to and from stored
 * option values by list position. A listener on the method parameter enables either the
 * username/password pair or the token pair, never both.
 */
package com.solrevex.extension.tableau.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class TableauConnectionGui extends DefaultConnectionGUI {

	/**
	 * Raw option values stored in the connection, keyed by parameter name; a parameter needs an
	 * entry here to get a combo box.
	 */
	private static final Map<String, List<String>> OPTIONS = new HashMap<>();
	/**
	 * Localized labels in the same order as OPTIONS, so index i in one list matches index i in the
	 * other.
	 */
	private static final Map<String, List<String>> I18N_OPTIONS = new HashMap<>();

	/**
	 * Input components built in the constructor, keyed by parameter name, for
	 * getParameterInputComponent to look up.
	 */
	private final Map<String, JComponent> components = new HashMap<>();

	static {
		OPTIONS.put("authentication-method", Arrays.asList(
				TableauConnectionHandler.METHOD_USERNAME_PASSWORD,
				TableauConnectionHandler.METHOD_PERSONAL_ACCESS_TOKEN
		));

		for (Map.Entry<String, List<String>> entry : OPTIONS.entrySet()) {
			List<String> values = entry.getValue();
			List<String> i18n = new ArrayList<>(values.size());
			for (String value : values) {
				// Each label key is the parameter name joined to the option, e.g.
				// "authentication-method.personal-access-token".
				i18n.add(ConnectionI18N.getParameterName(
						TableauConnectionHandler.TYPE, TableauConnectionHandler.SETUP_GROUP,
						entry.getKey() + "." + value, value
				));
			}
			I18N_OPTIONS.put(entry.getKey(), i18n);
		}
	}

	TableauConnectionGui(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);

		ConnectionModel model = getConnectionModel();
		ConnectionParameterModel authMethod = model.getParameter(
				TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_AUTH_METHOD
		);
		ConnectionParameterModel userName = model.getParameter(
				TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_USER
		);
		ConnectionParameterModel userSecret = model.getParameter(
				TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_SECRET
		);
		ConnectionParameterModel patName = model.getParameter(
				TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_PAT_NAME
		);
		ConnectionParameterModel patSecret = model.getParameter(
				TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_PAT_SECRET
		);

		components.put(TableauConnectionHandler.KEY_ENDPOINT, new ConnectionParameterTextField(
				model.getParameter(TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_ENDPOINT)
		));
		components.put(TableauConnectionHandler.KEY_CONTENT_URL, new ConnectionParameterTextField(
				model.getParameter(TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_CONTENT_URL)
		));
		components.put(TableauConnectionHandler.KEY_AUTH_METHOD, getComboBox(
				model.getParameter(TableauConnectionHandler.SETUP_GROUP, TableauConnectionHandler.KEY_AUTH_METHOD)
		));
		components.put(TableauConnectionHandler.KEY_USER, visibilityWrapper(new ConnectionParameterTextField(userName), userName));
		components.put(TableauConnectionHandler.KEY_SECRET, visibilityWrapper(new ConnectionParameterTextField(userSecret), userSecret));
		components.put(TableauConnectionHandler.KEY_PAT_NAME, visibilityWrapper(new ConnectionParameterTextField(patName), patName));
		components.put(TableauConnectionHandler.KEY_PAT_SECRET, visibilityWrapper(new ConnectionParameterTextField(patSecret), patSecret));

		// Reacts only to later changes of the method value, so the initial enabled state comes
		// from the stored parameters, such as the token fields the handler creates disabled.
		authMethod.valueProperty().addListener((observable, oldValue, newValue) -> {
			boolean userUsernamePassword = TableauConnectionHandler.METHOD_USERNAME_PASSWORD.equals(newValue);
			userName.setEnabled(userUsernamePassword);
			userSecret.setEnabled(userUsernamePassword);
			patName.setEnabled(!userUsernamePassword);
			patSecret.setEnabled(!userUsernamePassword);
		});
	}

	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		// Parameters without a component built in the constructor get null from the map.
		return components.get(parameter.getName());
	}

	private JComponent getComboBox(ConnectionParameterModel parameter) {
		String name = parameter.getName();
		List<String> i18n = I18N_OPTIONS.get(name);

		JComboBox<String> comboBox = new JComboBox<>(i18n.toArray(new String[0]));
		comboBox.setEditable(false);
		comboBox.setEnabled(parameter.isEditable());
		// Starts on the first option, username/password, and keeps it when the parameter has no
		// value.
		comboBox.setSelectedItem(i18n.get(0));
		if (parameter.getValue() != null) {
			comboBox.setSelectedItem(toI18n(name, parameter.getValue()));
		}
		// Selecting a new item also fires a DESELECTED event for the old one, which is ignored so
		// only the new choice is written back.
		comboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				parameter.setValue(toValue(name, event.getItem().toString()));
			}
		});

		return new InjectableComponentWrapper(comboBox, parameter);
	}

	private String toValue(String parameter, String i18n) {
		// A label that is not in the list gives indexOf -1, which is clamped to 0, so an unknown
		// label maps to the first option value.
		int index = Math.max(0, I18N_OPTIONS.get(parameter).indexOf(i18n));
		return OPTIONS.get(parameter).get(index);
	}

	private String toI18n(String parameter, String value) {
		// Same clamp the other way: a stored value "personal-access-token" is at index 1 and shows
		// label 1, while an unknown value shows label 0.
		int index = Math.max(0, OPTIONS.get(parameter).indexOf(value));
		return I18N_OPTIONS.get(parameter).get(index);
	}
}
