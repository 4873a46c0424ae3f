// Stand-in for the SolreVex Studio core: the plain cell editor of the parameter table (a text field, check box or combo box).
package com.solrevex.gui.properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class DefaultRMCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	public DefaultRMCellEditor(JTextField textField) {
		super(textField);
	}

	public DefaultRMCellEditor(JCheckBox checkBox) {
		super(checkBox);
	}

	public DefaultRMCellEditor(JComboBox<?> comboBox) {
		super(comboBox);
	}
}
