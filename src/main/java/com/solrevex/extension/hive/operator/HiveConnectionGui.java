/*
 * Builds the editing view for a Hive connection, using the same parameter keys as
 * HiveConfigurator. getComponentForGroup first makes sure every Hive and Knox parameter exists in
 * the group and defaults the Knox flag to false. It then sets each group enabled from that flag
 * and, when the connection is editable, binds the enabled states to the flag so that toggling the
 * checkbox switches between the Hive and Knox fields. The Knox flag is drawn as a checkbox, and
 * each input, label and information icon passes through visibilityWrapper. getInjectableParameters
 * lists only the settings of the active mode.
 */
package com.solrevex.extension.hive.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * UI class for Hive Connections.
 * Extends DefaultConnectionGUI.
 * 
 */
public class HiveConnectionGui extends DefaultConnectionGUI {

	/**
	 * Constructor: Takes parent window, connection information, repo location and whether it's editable.    
	 * @param parent parent window
	 * @param connection   Connection information
	 * @param location       Repository location
	 * @param editable If true editable (write) - otherwise false
	 */
	public HiveConnectionGui(Window parent, ConnectionInformation connection, RepositoryLocation location,
			boolean editable) {
		super(parent, connection, location, editable);
	}

	/**
	 * Builds the parameter group view, toggling Hive and Knox settings with the Knox checkbox, inside a scroll pane.
	 */
	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {

		ConnectionParameterModel hive_host = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_HIVE_HOST);
		ConnectionParameterModel hive_port = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_HIVE_PORT);
		ConnectionParameterModel knox_host = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_KNOX_HOST);
		ConnectionParameterModel knox_port = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_KNOX_PORT);
		ConnectionParameterModel use_knox = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_USE_KNOX);
		ConnectionParameterModel password = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_HIVE_PASSWORD);
		ConnectionParameterModel knox_gateway_path = getOrCreateParameter(groupModel,
				HiveConfigurator.PARAMETER_KNOX_GATEWAY_PATH);
		ConnectionParameterModel truststore = getOrCreateParameter(groupModel, HiveConfigurator.PARAMETER_TRUSTSTORE);
		ConnectionParameterModel trustpass = getOrCreateParameter(groupModel,
				HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD);

		// initialize value for checkbox (a parameter created above holds an empty value)
		if (use_knox.getValue() == null || use_knox.getValue().isEmpty()) {
			use_knox.setValue(Boolean.FALSE.toString());
		}

		// These are the initial states: Boolean.valueOf reads anything but a case-insensitive
		// "true" as false, so exactly one of the two groups starts enabled, e.g. "false" enables
		// Hive host and port and disables all five Knox fields.
		for (ConnectionParameterModel pm : new ConnectionParameterModel[] { knox_host, knox_port, truststore, trustpass,
				knox_gateway_path }) {
			pm.setEnabled(Boolean.valueOf(use_knox.getValue()));
		}
		for (ConnectionParameterModel pm : new ConnectionParameterModel[] { hive_host, hive_port }) {
			pm.setEnabled(!Boolean.valueOf(use_knox.getValue()));
		}

		// Both password fields are marked encrypted even if they already existed, since
		// getOrCreateParameter only sets this for parameters it creates.
		password.setEncrypted(true);
		trustpass.setEncrypted(true);

		// Bindings are added only in edit mode; read-only views keep the states set above. Each
		// binding compares the flag with the exact string "true" or "false", so the groups follow
		// the checkbox as it changes.
		if (this.getConnectionModel().isEditable()) {
			for (ConnectionParameterModel pm : new ConnectionParameterModel[] { knox_host, knox_port, truststore,
					trustpass, knox_gateway_path }) {
				pm.enabledProperty().bind(use_knox.valueProperty().isEqualTo(Boolean.TRUE.toString()));
			}
			for (ConnectionParameterModel pm : new ConnectionParameterModel[] { hive_host, hive_port }) {
				pm.enabledProperty().bind(use_knox.valueProperty().isEqualTo(Boolean.FALSE.toString()));
			}
		}
		// This runs after the setup above, so the parameters added by getOrCreateParameter are
		// already in groupModel when it is handed to the parent.
		JComponent c = super.getComponentForGroup(groupModel, connectionModel);
		// The view scrolls vertically as needed but never horizontally.
		JScrollPane scrollp = new JScrollPane(c, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		return scrollp;
	}

	/**
	 * Overriding to add check box
	 */
	@Override
	protected JComponent getParameterInputComponent(String value, ConnectionParameterModel parameterModel) {
		// Only an editable Knox flag becomes a checkbox, enabled only when the whole connection is
		// editable; a read-only Knox flag falls through to the default input.
		if (parameterModel.isEditable() && HiveConfigurator.PARAMETER_USE_KNOX.equals(parameterModel.getName())) {
			ConnectionParameterCheckBox parameterCheckbox = new ConnectionParameterCheckBox(parameterModel);
			parameterCheckbox.setEnabled(connectionModel.isEditable());
			return parameterCheckbox;
		}
		return visibilityWrapper(super.getParameterInputComponent(value, parameterModel), parameterModel);
	}

	/**
	 * Overriding for visibility
	 */
	@Override
	protected JComponent wrapInformationIcon(ConnectionModel connectionModel, ConnectionParameterModel parameterModel,
			JComponent parameterComponent) {
		return visibilityWrapper(super.wrapInformationIcon(connectionModel, parameterModel, parameterComponent),
				parameterModel);
	}

	/**
	 * Overriding for visibility
	 */
	@Override
	protected JComponent getParameterLabelComponent(String value, ConnectionParameterModel parameterModel) {
		return visibilityWrapper(super.getParameterLabelComponent(value, parameterModel), parameterModel);
	}

	/**
	 * Returns the injectable parameters.
	 * 
	 * @param group Connection parameter group
	 * @return List of injectable parameters
	 */
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		// The order is username, password, the active mode's settings, then postfix: five entries
		// with Knox off (Hive host and port) and eight with Knox on (Knox host, port, gateway
		// path, trust store and its password).
		ArrayList<ConnectionParameterModel> injectableParameters = new ArrayList<>();
		injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_HIVE_USERNAME));
		injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_HIVE_PASSWORD));

		ConnectionParameterModel use_knox = group.getParameter(HiveConfigurator.PARAMETER_USE_KNOX);
		// A null or non-"true" flag value counts as Knox off, as in getComponentForGroup.
		if (!Boolean.valueOf(use_knox.getValue())) {
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_HIVE_HOST));
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_HIVE_PORT));
		} else {
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_KNOX_HOST));
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_KNOX_PORT));
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_KNOX_GATEWAY_PATH));
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE));
			injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD));
		}
		injectableParameters.add(group.getParameter(HiveConfigurator.PARAMETER_JDBC_POSTFIX));
		return injectableParameters;
	}

	/**
	 * Returns the group's existing parameter, or adds it with an empty value, encrypted only for
	 * the Hive and trust store password keys, and returns the newly read entry.
	 */
	private ConnectionParameterModel getOrCreateParameter(ConnectionParameterGroupModel group, String parameterName) {
		ConnectionParameterModel parameter = group.getParameter(parameterName);
		if (parameter != null) {
			return parameter;
		}
		boolean isEncrypted = HiveConfigurator.PARAMETER_HIVE_PASSWORD.equals(parameterName)
				|| HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD.equals(parameterName);
		group.addOrSetParameter(parameterName, "", isEncrypted, null, true);
		return group.getParameter(parameterName);
	}
}
