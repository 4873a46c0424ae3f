// Stand-in for the SolreVex Studio core: the plain cell editor of property panels, editing a value as text.
package com.solrevex.gui.properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class DefaultRMCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;

	public DefaultRMCellEditor(JTextField textField) {
		super(textField);
	}
}
