// Stand-in for the SolreVex Studio core: the label of a connection value.
package com.solrevex.connection.gui.components;

import javax.swing.JLabel;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;

public class ConnectionParameterLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public ConnectionParameterLabel(ConnectionParameterModel parameter) {
		super(ConnectionI18N.getParameterName(parameter.getType(), parameter.getGroupName(), parameter.getName()));
	}

	/** The label of the parameter of the group of a connection of the type. */
	public ConnectionParameterLabel(String type, String group, String parameter) {
		super(ConnectionI18N.getParameterName(type, group, parameter));
	}

	/** The label of the value of a connection of the type. */
	public ConnectionParameterLabel(String type, ConnectionParameterModel parameter) {
		super(ConnectionI18N.getParameterName(type, parameter.getGroupName(), parameter.getName()));
	}
}
