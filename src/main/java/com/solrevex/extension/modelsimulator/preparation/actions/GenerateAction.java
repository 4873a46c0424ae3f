/*
 * Icon action that switches the main view singleton to the generate view for the data path
 * selected in the data sets panel. Four icon file names are passed to the icon action parent.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * Action that changes view to {@link MainView.Views#GENERATE} view based on the current selection.
 */
public class GenerateAction extends IconAction {

	private static final long serialVersionUID = 4490817975416835018L;

	/**
	 * Creates a new action.
	 */
	public GenerateAction() {
		super(I18N.getGUILabel("model_explorer.action.generate"), "generate_icon_16.png",
				"generate_highlight_icon_16.png", "generate_disabled_icon_16.png", "generate_white_icon_16.png");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.generate.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selection is passed as is, so null reaches changeView when nothing is selected.
		MainView.getSingleton().changeView(MainView.Views.GENERATE, MainView.getSingleton().getDataSetsPanel()
				.getSelectedDataPath());
	}
}
