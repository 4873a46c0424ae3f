// Stand-in for the SolreVex Studio core: shows a process setup error to the user in a message dialog (logged where no window is shown).
package com.solrevex.gui.tools;

import javax.swing.JOptionPane;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.tools.LogService;

public final class ProcessGUITools {

	private ProcessGUITools() {
	}

	public static void displayProcessSetupError(ProcessSetupError error) {
		if (SolreVexGUI.getMainFrame() == null) {
			LogService.getRoot().warning(error.getMessage());
			return;
		}
		JOptionPane.showMessageDialog(SolreVexGUI.getMainFrame(), error.getMessage(), "Process setup error",
				JOptionPane.ERROR_MESSAGE);
	}
}
