package com.solrevex.extension.composescripting.gui.properties.celleditors.value;

import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeProcessBuilder;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeScriptingOperator;
import com.solrevex.extension.composescripting.parameter.ParameterTypeScriptingPath;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.properties.celleditors.value.FileValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.MessageDialog;
import com.solrevex.operator.Operator;
import com.solrevex.tools.config.actions.ActionResult;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * File Value Cell Editor for Scripting paths and setup tests.
 *
 */
public class ScriptingPathValueCellEditor extends FileValueCellEditor {

	private static final long serialVersionUID = -6628830372102221072L;

	private final ParameterTypeScriptingPath type;
	/**
	 * Not serialized. It changes only through setOperator, and only for ComposeScriptingOperator
	 * instances.
	 */
	private transient ComposeScriptingOperator operator;


	/**
	 * Constructor.
	 *
	 * @param type the parameter type for this Cell Editor.
	 */
	public ScriptingPathValueCellEditor(ParameterTypeScriptingPath type) {
		super(type);
		this.type = type;
		addButton(createFileChooserButton(), -1);
		addButton(createScriptingTestButton(), 0);
	}


	/**
	 * This creates the test button for the value Cell Editor in the properties panel.
	 *
	 * @return the test button
	 */
	private JButton createScriptingTestButton() {
		JButton button = new JButton(new ResourceAction(true, "compose_scripting.test") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// With no value entered there is nothing to test, so only the empty-path message
				// is shown.
				if (getCellEditorValue() == null) {
					SwingTools.showMessageDialog("compose_scripting.test.empty");
				} else {
					String path = String.valueOf(getCellEditorValue());

					ComposeScriptingOperator op = operator;
					// Builds a VERSION action for the entered path; the setup tester runs it to
					// check the installation.
					ComposeProcessBuilder process = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.VERSION, path);

					ActionResult result = type.getSetupTester().scriptingSetupTest(process);

					// May return null, in which case a plain message dialog without a link is
					// shown.
					ResourceAction extraAction = type.getSetupTester().showActionLink(process);
					showMessageDialogWithLink(result, extraAction);
				}
			}
		});
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	/**
	 * Shows the message dialog with the action in a link
	 *
	 * @param result      the action result
	 * @param extraAction the action link provided by the setup tester
	 */
	private void showMessageDialogWithLink(ActionResult result, ResourceAction extraAction) {
		// Any result other than SUCCESS uses the failure message key.
		String key = result.getResult() == ActionResult.Result.SUCCESS ? "compose_scripting.test.success" : "compose_scripting.test.failure";
		if (extraAction == null) {
			SwingTools.showMessageDialog(key, result.getMessage());
		} else {
			// The dialog needs the panel when it is built, but the final link needs the dialog. So
			// a placeholder link goes in first and is swapped once the dialog exists.
			JPanel panel = new JPanel();
			panel.add(new LinkLocalButton(extraAction));
			MessageDialog dialog = new MessageDialog(ApplicationFrame.getApplicationFrame(), key, panel, result.getMessage());
			panel.removeAll();
			panel.add(makeLinkLocalButton(extraAction, dialog));
			dialog.setVisible(true);
		}
	}

	/**
	 * Creates a LinkLocalButton from the provided action and closes the provided dialog first.
	 *
	 * @param action the action to run
	 * @param dialog the message dialog to close.
	 * @return the new LinkLocalButton
	 */
	private LinkLocalButton makeLinkLocalButton(ResourceAction action, MessageDialog dialog) {
		// The wrapper reuses the original action's key for its resources. It disposes the dialog
		// before running the original action.
		return new LinkLocalButton(new ResourceAction(action.getKey()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				action.actionPerformed(e);
			}
		});
	}

	/**
	 * This allows the editor to obtain the operator, for callbacks that have the operator as context.
	 */
	@Override
	public void setOperator(Operator operator) {
		// Any other operator type is ignored, and the previously stored operator is kept.
		if (operator instanceof ComposeScriptingOperator) {
			this.operator = (ComposeScriptingOperator) operator;
		}
	}

	/**
	 * Returns whether the editor renders any labels
	 */
	@Override
	public boolean rendersLabel() {
		return false;
	}

}
