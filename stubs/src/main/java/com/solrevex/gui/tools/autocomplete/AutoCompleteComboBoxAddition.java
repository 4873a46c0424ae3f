// Stand-in for the SolreVex Studio core: lets a combo box take typed entries that complete to its items.
package com.solrevex.gui.tools.autocomplete;

import javax.swing.JComboBox;

public class AutoCompleteComboBoxAddition {

	public AutoCompleteComboBoxAddition(JComboBox<?> comboBox) {
		comboBox.setEditable(true);
	}
}
