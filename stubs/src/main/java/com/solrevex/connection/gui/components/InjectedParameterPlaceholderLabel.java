// Stand-in for the SolreVex Studio core: shown in place of a value that a value provider injects.
package com.solrevex.connection.gui.components;

import javax.swing.JLabel;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

public class InjectedParameterPlaceholderLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public InjectedParameterPlaceholderLabel(ConnectionParameterModel parameter) {
		super("injected by " + parameter.getInjectorName());
	}
}
