package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.dialog.CreateCustomExtensionDialog;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;

/**
 * Opens a custom extension file in the GUI dialog.
 *
 *
 */
public class OpenCustomExtensionCallback implements OpenBinaryEntryCallback {

	@Override
	public void openEntry(final BinaryEntry entry) {
		// The location is read inside the progress thread, but the dialog is created and shown
		// through invokeLater, so that Swing work runs on the event dispatch thread.
		new ProgressThread("open_custom_extension") {
			@Override
			public void run() {
				// Extract the absolute location of the BinaryEntry and open the dialog from it
				String location = entry.getLocation().getAbsoluteLocation();
				SwingTools.invokeLater(() -> {
					CreateCustomExtensionDialog dialog = new CreateCustomExtensionDialog();
					dialog.loadFromFile(location);
					dialog.setVisible(true);
				});
			}
		}.start();
	}
}
