/*
 * Loads a stored custom operator entry back into the editor so it can be changed and saved again.
 * If the main frame agrees to close the current process, a progress thread reads the entry's
 * stream into a template and opens the template's process in the main frame. It then hands both
 * the process and the template to the save dialog on the event thread. When the user confirms that
 * dialog, its template is saved as a custom operator over that process.
 */
package com.solrevex.extension.processdefined.actions;

import com.solrevex.Process;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.SaveCustomOperatorDialog;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * opens a custom operator file
 *
 *
 */
public class OpenCustomOperatorCallback implements OpenBinaryEntryCallback {

	@Override
	public void openEntry(final BinaryEntry entry) {
		// empty current process if necessary
		if (!SolreVexGUI.getMainFrame().close()) {
			// When close() returns false, the current process is kept and the entry is never read.
			return;
		}
		new ProgressThread("open_custom_operator") {

			@Override
			public void run() {
				// The stream is closed when this block ends, after the template has been parsed
				// and the dialog has been scheduled.
				try (InputStream ins = entry.openInputStream()) {
					final CustomOperatorTemplate template = new CustomOperatorTemplate(ins);
					final Process templateProcess = template.getProcess();
					// A template without a process shows an error and returns, so the dialog never
					// opens.
					if (templateProcess == null) {
						SwingTools.showVerySimpleErrorMessage("cannot_open_custom_operator", "Cannot load process");
						return;
					} else {
						SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
					}
					openDialog(templateProcess, template);
				} catch (RuntimeException | RepositoryException | IOException | SAXException | XMLException e) {
					SwingTools.showSimpleErrorMessage("cannot_open_custom_operator", e, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Opens the save operator dialog with the template as the input
	 *
	 * @param templateProcess
	 *            the template process to be inserted back into the dialog
	 * @param template
	 *            the template to gather data from
	 */
	private void openDialog(final Process templateProcess, final CustomOperatorTemplate template) {
		// Builds and shows the dialog on the event thread, because this method is called from the
		// progress thread.
		SwingTools.invokeLater(() -> {
			SaveCustomOperatorDialog dialog = new SaveCustomOperatorDialog(templateProcess);
			dialog.reloadFromTemplate(template);
			dialog.setVisible(true);
			// Only a confirmed dialog writes anything, and a failed write is reported as a
			// message.
			if (dialog.isOk()) {
				try {
					dialog.getTemplate().saveAsCustomOperator(templateProcess);
				} catch (Exception ioe) {
					SwingTools.showSimpleErrorMessage("cannot_write_template_file", ioe);
				}
			}
		});
	}

}
