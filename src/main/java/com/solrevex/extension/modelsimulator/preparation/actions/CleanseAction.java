package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * Cleanse action, changing the view to {@link MainView.Views#CLEANSE}
 * thus showing the Cleanse View based on the currently selected data path.
 */
public class CleanseAction extends IconAction {

	private static final long serialVersionUID = -338782374589413748L;

	/**
	 * Creates a cleanse action
	 */
	public CleanseAction() {
		// The four icon files are the normal, highlight, disabled and white variants.
		super(I18N.getGUILabel("model_explorer.action.cleanse"), "cleanse_icon_16.png",
				"cleanse_highlight_icon_16.png", "cleanse_disabled_icon_16.png", "cleanse_white_icon_16.png");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.cleanse.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selection may be null when nothing is selected. It is passed on unchanged.
		MainView.getSingleton().changeView(MainView.Views.CLEANSE, MainView.getSingleton().getDataSetsPanel()
				.getSelectedDataPath());
	}
}
