package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This class is used as the action listener to undo modification steps.
 * <p>
 */
public class UndoAction extends AbstractAction {

	private static final long serialVersionUID = 5048307241992192545L;

	/**
	 * The key is the translated label, resolved once at class load. Its value therefore depends on
	 * the active locale.
	 */
	public static final String UNDO_ACTION_KEY = I18N.getGUILabel("model_explorer.action.undo");

	/**
	 * Constructor for the undo action
	 */
	public UndoAction() {
		super(UNDO_ACTION_KEY);
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.undo.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The undo is handled entirely by the main view singleton.
		MainView.getSingleton().undo();
	}
}
