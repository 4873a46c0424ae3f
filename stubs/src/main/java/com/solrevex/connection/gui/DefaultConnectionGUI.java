// Stand-in for the SolreVex Studio core: the plain connection edit GUI: per group, a label and an input for each value.
package com.solrevex.connection.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.repository.RepositoryLocation;

public class DefaultConnectionGUI extends AbstractConnectionGUI {

	public DefaultConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
		for (ConnectionParameterGroupModel group : connectionModel.getParameterGroups()) {
			group.getParameters().forEach(parameter -> parameter.setEditable(editable));
		}
	}

	@Override
	protected List<ConnectionParameterGroupModel> getDisplayedGroups() {
		return connectionModel.getParameterGroups();
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel group, ConnectionModel connection) {
		return combinedGroupComponent(connection, group);
	}

	/** The parameters of the group in the order shown. */
	protected List<ConnectionParameterModel> orderedParameters(ConnectionParameterGroupModel group) {
		return group.getParameters();
	}

	/** The stand-in shows injectable values in their group's tab; there is no separate tab of them. */
	protected void addInjectableTab(ConnectionParameterGroupModel group, JComponent injectableGroup, boolean show) {
		// nothing to add
	}

	/** A label and an input for each of the group's ordered parameters. */
	protected JComponent combinedGroupComponent(ConnectionModel connection, ConnectionParameterGroupModel group) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(DEFAULT_PANEL_BORDER);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 2, 2, 2);
		constraints.anchor = GridBagConstraints.WEST;
		for (ConnectionParameterModel parameter : orderedParameters(group)) {
			constraints.gridx = 0;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			panel.add(visibilityWrapper(getParameterLabelComponent(connection.getType(), parameter), parameter), constraints);
			constraints.gridx = 1;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(visibilityWrapper(wrapInformationIcon(connection, parameter, getParameterInputComponent(connection.getType(), parameter)),
					parameter), constraints);
			constraints.gridy++;
		}
		return panel;
	}

	/** The label of one value: its name in the type's texts. */

	/** The input as it is: the stand-in draws no information icon beside it. */
	protected JComponent wrapInformationIcon(ConnectionModel connection, ConnectionParameterModel parameter, JComponent input) {
		return input;
	}

	protected JComponent getParameterLabelComponent(String type, ConnectionParameterModel parameter) {
		return new JLabel(ConnectionI18N.getParameterName(type, parameter.getGroupName(), parameter.getName()));
	}


	/** The input for one value: a text field, or a placeholder while the value is injected. */
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		ConnectionParameterTextField field = new ConnectionParameterTextField(parameter);
		field.setEditable(parameter.isEditable());
		return new InjectableComponentWrapper(field, parameter);
	}
}
