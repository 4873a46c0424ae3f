/*
 * Edits a scripting path parameter with two added buttons, one that opens a file chooser and one
 * that tests the entered path. The test button passes the current value to the shared Keras setup
 * tester. It then shows a success or failure dialog, with an extra link when the tester provides
 * an action for one. Clicking that link closes the dialog before it runs the tester's action.
 */
package com.solrevex.extension.keras.gui.properties.celleditors.value;

import com.solrevex.extension.keras.general.KerasSetupTester;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.properties.celleditors.value.FileValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeScriptingPath;
import com.solrevex.tools.config.actions.ActionResult;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ScriptingPathValueCellEditor extends FileValueCellEditor {

	private static final long serialVersionUID = -6628830372102221072L;
	private final ParameterTypeScriptingPath type;

	private final KerasSetupTester setupTester = KerasSetupTester.INSTANCE;

	public ScriptingPathValueCellEditor(ParameterTypeScriptingPath type) {
		super(type);
		this.type = type;

		addButton(createFileChooserButton(), -1);
		addButton(createScriptingTestButton(), 0);
	}

	private JButton createScriptingTestButton() {
		JButton button = new JButton(new ResourceAction(true, "keras.test") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// An unset value skips the test and shows only the empty-path message.
				if (getCellEditorValue() == null) {
					SwingTools.showMessageDialog("keras.test.empty");
				} else {
					// String concatenation turns the editor value into the path text; the value is
					// known to be non-null here.
					String path = "" + getCellEditorValue();
					ActionResult result = setupTester.scriptingSetupTest(path);
					// May be null, in which case the dialog is shown without a link.
					ResourceAction extraAction = setupTester.showActionLink();
					showMessageDialogWithLink(result, extraAction);
				}
			}
		});
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	/**
	 * Shows a message dialog with a link for showing details if specified.
	 *
	 * @param result
	 *            the result of the action
	 * @param extraAction
	 *            the action for an additional link
	 */
	private void showMessageDialogWithLink(ActionResult result, ResourceAction extraAction) {
		// Any result other than SUCCESS, not only an explicit failure, uses the failure message
		// key.
		String key = result.getResult() == ActionResult.Result.SUCCESS ? "keras.test.success" : "keras.test.failure";

		// no additional link specified
		if (extraAction == null) {
			SwingTools.showMessageDialog(key, result.getMessage());
		}
		// show a link
		else {
			// The dialog is built around this panel, but the link that closes the dialog needs a
			// reference to it, so a placeholder link is added first.
			JPanel panel = new JPanel();
			panel.add(new LinkLocalButton(extraAction));
			MessageDialog dialog = new MessageDialog(ApplicationFrame.getApplicationFrame(), key, panel,
					result.getMessage());
			// Swaps the placeholder for a link that knows the now-existing dialog.
			panel.removeAll();
			panel.add(makeLinkButton(extraAction, dialog));
			dialog.setVisible(true);
		}
	}

	private LinkLocalButton makeLinkButton(ResourceAction action, MessageDialog dialog) {
		LinkLocalButton actionLink = new LinkLocalButton(new ResourceAction(action.getKey()) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed before the action runs, so whatever the action opens is
				// not hidden behind it.
				dialog.dispose();
				action.actionPerformed(e);
			}
		});
		return actionLink;
	}

	/**
	 * Overridden with an empty body, so a passed operator is not stored.
	 */
	@Override
	public void setOperator(Operator operator) {
		// the operator is not used by this editor
	}

	public boolean rendersLabel() {
		return false;
	}
}
