/*
 * Opens an oml repository entry by adding the factory's operators, a file loader wired to a
 * scripting operator, to the first subprocess of the root operator of the process in the main
 * window.
 */
package com.solrevex.extension.composescripting.gui.draganddrop;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class OpenComposeEntryCallback implements OpenBinaryEntryCallback {
	@Override
	public void openEntry(BinaryEntry entry) {
		try {
			com.solrevex.Process process = SolreVexGUI.getMainFrame().getProcess();
			ComposeOperatorFactory.getInstance().create(entry, process).forEach(op -> process.getRootOperator().getSubprocess(0).addOperator(op));
		} catch (OperatorCreationException e) {
			// A creation failure is shown to the user on the Swing event thread and is also logged
			// at SEVERE with the entry name.
			SwingUtilities.invokeLater(() -> SwingTools.showSimpleErrorMessage("compose.open_entry", e, entry.getName(), e));
			LogService.getRoot().log(Level.SEVERE, I18N.getGUIMessage("gui.dialog.error.compose_scripting.open_entry.message", entry.getName(), e));
		}
	}
}
