// Stand-in for the SolreVex Studio core: small dialogs shown to the user.
package com.solrevex.gui.tools;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import com.solrevex.tools.I18N;

public final class SwingTools {

	private SwingTools() {
	}

	/**
	 * Asks the user to pick one of the values; the texts come from the GUI bundle keys
	 * gui.dialog.input.KEY.title and .message. Returns null when cancelled or when there is no display.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T showInputDialog(String key, T[] selectionValues, T initialSelectionValue, Object... keyArguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		Object chosen = JOptionPane.showInputDialog(null, I18N.getGUIMessage("gui.dialog.input." + key + ".message", keyArguments),
				I18N.getGUIMessage("gui.dialog.input." + key + ".title", keyArguments), JOptionPane.QUESTION_MESSAGE, null,
				selectionValues, initialSelectionValue);
		return (T) chosen;
	}
}
