/*
 * Opens a repository entry holding a custom operator. After the current process is closed or
 * discarded, a progress thread reads the entry into a CustomOperatorTemplate, tags its process's
 * root operator with the entry's location and opens that process in the main frame.
 * SaveCustomOperatorDialog is then shown on the Swing event thread, and confirming it saves the
 * template to the chosen location.
 */
package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.dialog.SaveCustomOperatorDialog;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.UserData;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Callback action for opening custom operator entries
 *
 */
public class OpenCustomOperatorCallback implements OpenBinaryEntryCallback {

	/**
	 * User data key under which the root operator holds the entry's absolute location as a
	 * StringUserData.
	 */
	public static final String KEY_CUSTOM_OPERATOR_LOCATION = "process_defined_operators.custom_operator_location";

	public static class StringUserData implements UserData<Object> {

		private final String value;

		public StringUserData(String value) {
			this.value = value;
		}

		@Override
		public UserData<Object> copyUserData(Object newParent) {
			// Returns the same instance instead of a copy; the wrapped String cannot change, so
			// sharing it is enough.
			return this;
		}

		public String getValue() {
			return value;
		}
	}

	@Override
	public void openEntry(final BinaryEntry entry) {
		// save or discard process
		if (!SolreVexGUI.getMainFrame().close()) {
			return;
		}

		new ProgressThread("open_custom_operator") {

			@Override
			public void run() {
				// The stream closes once this block ends; openDialog only schedules work, so the
				// template is fully read before the dialog uses it.
				try (InputStream ins = entry.openInputStream()) {
					CustomOperatorTemplate template = new CustomOperatorTemplate(ins);
					com.solrevex.Process templateProcess = template.getProcess();
					if(templateProcess == null) {
						// With no process the dialog is not opened.
						SwingTools.showVerySimpleErrorMessage("cannot_load_custom_operator", "Cannot load process");
						return;
					} else {
						templateProcess.getRootOperator().setUserData(KEY_CUSTOM_OPERATOR_LOCATION, new StringUserData(entry.getLocation().getAbsoluteLocation()));
						SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
					}
					openDialog(templateProcess, template, entry.getLocation().getAbsoluteLocation());
				} catch (RuntimeException | RepositoryException | IOException
						| SAXException | XMLException e) {
					// The process may already be open in the main frame if the failure came after
					// setOpenedProcess.
					SwingTools.showSimpleErrorMessage("cannot_load_custom_operator", e, e.getMessage());
				}
			}
		}.start();

	}

	private void openDialog(com.solrevex.Process templateProcess,
			CustomOperatorTemplate template, String location) {
		// The dialog is built on the Swing event thread because run() executes on the progress
		// thread.
		SwingTools.invokeLater(() -> {
			SaveCustomOperatorDialog dialog = new SaveCustomOperatorDialog(templateProcess);
			dialog.reloadFromTemplate(template, location);
			dialog.setVisible(true);
			if (dialog.isOk()) {
				try {
					// Writes to the location taken from the dialog; any exception is reported as
					// an error message.
					dialog.getTemplate().saveAsCustomOperator(templateProcess, dialog.getSaveLocation());
				} catch (Exception ioe) {
					SwingTools.showSimpleErrorMessage("cannot_write_template_file", ioe);
				}
			}
		});
	}
}
