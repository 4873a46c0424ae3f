/*
 * Opens a repository binary entry as a custom operator. Once the main frame agrees to close, a
 * progress thread reads the entry into a template and tags the template's root operator with the
 * entry's absolute location. It then makes that process the opened one and shows a save dialog on
 * the Swing event thread. Confirming the dialog writes the template back, and failures while
 * loading or saving are shown as error messages instead of being thrown.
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
 * Handles opening a custom operator file in the dialog.
 *
 */
public class OpenCustomOperatorCallback implements OpenBinaryEntryCallback {

	/**
	 * User-data key on the root operator that holds the absolute location the custom operator was
	 * loaded from.
	 */
	public static final String KEY_CUSTOM_OPERATOR_LOCATION =
			"process_defined_operators.custom_operator_location";

	public static class StringUserData implements UserData<Object> {

		private final String value;

		public StringUserData(String value) {
			this.value = value;
		}

		@Override
		public UserData<Object> copyUserData(Object newParent) {
			// The wrapped value is a final String, so copies of the operator share this one
			// instance.
			return this;
		}

		public String getValue() {
			return value;
		}
	}

	@Override
	public void openEntry(final BinaryEntry entry) {
		// If closing the current process is refused, nothing is loaded.
		if (!SolreVexGUI.getMainFrame().close()) {
			return;
		}
		new ProgressThread("open_custom_operator") {

			@Override
			public void run() {
				// Try-with-resources closes the entry's stream whether loading succeeds or throws.
				try (InputStream ins = entry.openInputStream()) {
					// Load file
					CustomOperatorTemplate template = new CustomOperatorTemplate(ins);
					com.solrevex.Process templateProcess = template.getProcess();
					// A template without a process reports an error and returns before any dialog
					// is opened.
					if (templateProcess == null) {
						SwingTools.showVerySimpleErrorMessage("cannot_load_custom_operator",
								"Cannot load process");
						return;
					} else {
						templateProcess.getRootOperator().setUserData(KEY_CUSTOM_OPERATOR_LOCATION,
								new StringUserData(entry.getLocation().getAbsoluteLocation()));
						SolreVexGUI.getMainFrame().setOpenedProcess(templateProcess);
					}
					// Reached only with a non-null process.
					openDialog(templateProcess, template, entry.getLocation().getAbsoluteLocation());
				} catch (RuntimeException | RepositoryException | IOException | SAXException | XMLException e) {
					SwingTools.showSimpleErrorMessage("cannot_load_custom_operator", e, e.getMessage());
				}
			}
		}.start();

	}

	/**
	 * Shows the given template in a Save Custom Operator dialog
	 *
	 * @param templateProcess
	 * 		the process behind the custom operator
	 * @param template
	 * 		the custom operator template
	 * @param location
	 * 		the location the template is stored
	 */
	private void openDialog(com.solrevex.Process templateProcess, CustomOperatorTemplate template, String location) {
		// Runs on the event thread because the caller runs on the progress thread.
		SwingTools.invokeLater(() -> {
			SaveCustomOperatorDialog dialog = new SaveCustomOperatorDialog(templateProcess);
			dialog.reloadFromTemplate(template, location);
			dialog.setVisible(true);
			if (dialog.isOk()) {
				try {
					// Any exception while writing is reported to the user and not propagated.
					dialog.getTemplate().saveAsCustomOperator(templateProcess, dialog.getSaveLocation());
				} catch (Exception ioe) {
					SwingTools.showSimpleErrorMessage("cannot_write_template_file", ioe);
				}
			}
		});
	}
}
