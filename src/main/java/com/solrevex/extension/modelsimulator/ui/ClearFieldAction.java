package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

/**
 * Empties a text field; the field is shown with a button for it.
 */
public class ClearFieldAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final JTextField field;
	private final Runnable afterClearing;

	private ClearFieldAction(JTextField field, Runnable afterClearing) {
		super("\u00d7");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.clear_field.tip"));
		this.field = field;
		this.afterClearing = afterClearing;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		field.setText("");
		if (afterClearing != null) {
			afterClearing.run();
		}
		field.requestFocusInWindow();
	}

	/** The field with a button that empties it. */
	public static TextFieldWithAction generateClearActionField(JTextField field) {
		return generateClearActionField(field, null);
	}

	/** The field with a button that empties it and then runs the given code. */
	public static TextFieldWithAction generateClearActionField(JTextField field, Runnable afterClearing) {
		return new TextFieldWithAction(field, new ClearFieldAction(field, afterClearing));
	}
}
