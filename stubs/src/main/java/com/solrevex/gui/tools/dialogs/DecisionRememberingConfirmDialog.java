// Stand-in for the SolreVex Studio core: a yes/no question that the user can tell not to ask again (the setting of the property "true" answers yes).
package com.solrevex.gui.tools.dialogs;

import javax.swing.JOptionPane;

import com.solrevex.gui.ApplicationFrame;

public final class DecisionRememberingConfirmDialog {

	private DecisionRememberingConfirmDialog() {}

	public static boolean confirmAction(String key, String property) {
		return ConfirmDialog.showConfirmDialog(ApplicationFrame.getApplicationFrame(), key, ConfirmDialog.YES_NO_OPTION,
				property, ConfirmDialog.YES_OPTION) == JOptionPane.YES_OPTION;
	}
}
