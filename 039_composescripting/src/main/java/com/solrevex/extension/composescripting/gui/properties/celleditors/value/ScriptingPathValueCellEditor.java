/*
 * Provides the cell editor for a scripting-path parameter: a file-path editor with an extra test
 * button next to the file chooser. Pressing test wraps the current path in a ComposeProcessBuilder
 * and passes it to the parameter type's setup tester. The outcome is shown as a success or failure
 * message. When the tester also supplies an action, the dialog shows it as a link that closes the
 * dialog before running it.
 */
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

public class ScriptingPathValueCellEditor extends FileValueCellEditor {

	private static final long serialVersionUID = -6628830372102221072L;

	private final ParameterTypeScriptingPath type;
	private transient ComposeScriptingOperator operator;

	public ScriptingPathValueCellEditor(ParameterTypeScriptingPath type) {
		super(type);
		this.type = type;
		// Moving the file selector button to the very right.
		addButton(createFileChooserButton(), -1);
		addButton(createScriptingTestButton(),0);
	}

	private JButton createScriptingTestButton() {
		JButton button = new JButton(new ResourceAction(true, "compose_scripting.test") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				// With no value there is nothing to test, so a fixed "empty" message is shown
				// instead.
				if (getCellEditorValue() == null) {
					SwingTools.showMessageDialog("compose_scripting.test.empty");
				} else {
					// String.valueOf turns whatever value the editor holds into the path text
					// handed to the process builder.
					String path = String.valueOf(getCellEditorValue());
					ComposeScriptingOperator op = operator;
					ComposeProcessBuilder process = new ComposeProcessBuilder(path);
					ActionResult result = type.getSetupTester().scriptingSetupTest(process);
					ResourceAction extraAction = type.getSetupTester().showActionLink(process);
					showMessageDialogWithLink(result, extraAction);
				}
			}
		});
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	private void showMessageDialogWithLink(ActionResult result, ResourceAction extraAction) {
		// Only a SUCCESS result selects the success key; every other result falls through to the
		// failure key.
		String key = result.getResult() == ActionResult.Result.SUCCESS ? "compose_scripting.test.success" : "compose_scripting.test.failure";
		if (extraAction == null) {
			SwingTools.showMessageDialog(key, result.getMessage());
		} else {
			// The dialog needs the panel at construction, but the dialog-closing link needs the
			// dialog, so a plain link fills the panel first and is swapped out afterwards.
			JPanel panel = new JPanel();
			panel.add(new LinkLocalButton(extraAction));
			MessageDialog dialog = new MessageDialog(ApplicationFrame.getApplicationFrame(), key, panel, result.getMessage());
			panel.removeAll();
			panel.add(makeLinkLocalButton(extraAction, dialog));
			dialog.setVisible(true);
		}
	}

	private LinkLocalButton makeLinkLocalButton(ResourceAction action, MessageDialog dialog) {
		// Reusing the original key keeps the link's label, and disposing first closes the message
		// before the delegated action runs.
		return new LinkLocalButton(new ResourceAction(action.getKey()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				action.actionPerformed(e);
			}
		});
	}


	public void setOperator(Operator operator) {
		// Operators of any other type are ignored and leave the previously stored operator
		// unchanged.
		if (operator instanceof ComposeScriptingOperator) {
			this.operator = (ComposeScriptingOperator) operator;
		}
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}
}
