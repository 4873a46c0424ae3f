/*
 * Swing action that, when fired, calls cancel on the main view handed to its constructor; its name
 * and tooltip are localized GUI labels.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cancels the current view.
 */
public class CancelAction extends AbstractAction {

	private static final long serialVersionUID = -5832354468484564528L;
	/**
	 * Despite the name, this holds the localized label text itself, resolved once when the class
	 * loads, not a lookup key.
	 */
	public static final String CANCEL_ACTION_KEY = I18N.getGUILabel("model_explorer.action.cancel");

	private final MainView mainView;

	public CancelAction(MainView mainView) {
		super(CANCEL_ACTION_KEY);
		this.mainView = mainView;
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.cancel.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		mainView.cancel();
	}
}
