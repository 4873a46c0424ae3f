// Stand-in for the SolreVex Studio core: a check box bound to a "true"/"false" connection value.
package com.solrevex.connection.gui.components;

import javax.swing.JCheckBox;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;

public class ConnectionParameterCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public ConnectionParameterCheckBox(ConnectionParameterModel parameter) {
		super(ConnectionI18N.getParameterName(parameter.getType(), parameter.getGroupName(), parameter.getName()),
				Boolean.parseBoolean(parameter.getValue()));
		setEnabled(parameter.isEnabled());
		addItemListener(e -> parameter.setValue(String.valueOf(isSelected())));
	}

	public ConnectionParameterCheckBox(String type, ConnectionParameterModel parameter) {
		this(parameter);
	}
}
