/*
 * Icon action that switches the main view singleton to the merge view, handing it the data path
 * selected in the data sets panel. It keeps no state of its own.
 */
package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * Merge action that displays a {@link com.solrevex.extension.modelsimulator.preparation.MainView.Views#MERGE} view
 * based on the currently selected data path.
 */
public class MergeAction extends IconAction {

	private static final long serialVersionUID = 6798705176491073217L;

	/**
	 * Creates an merge action.
	 */
	public MergeAction() {
		super(I18N.getGUILabel("model_explorer.action.merge"), "merge_icon_16.png",
				"merge_highlight_icon_16.png", "merge_disabled_icon_16.png", "merge_white_icon_16.png");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.merge.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// No null check is made here, so a missing selection is passed on to changeView as null.
		MainView.getSingleton().changeView(MainView.Views.MERGE, MainView.getSingleton().getDataSetsPanel()
				.getSelectedDataPath());
	}
}
