package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * This class is used as the action listener to open the pivot view.
 * <p>
 */
public class PivotAction extends IconAction {

	private static final long serialVersionUID = -2295328773921890685L;

	/**
	 * Constructor for the pivot editor action
	 */
	public PivotAction() {
		super(I18N.getGUILabel("model_explorer.action.pivot"), "aggregate_icon_16.png", "aggregate_highlight_icon_16.png", "aggregate_disabled_icon_16.png", "aggregate_white_icon_16.png");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.pivot.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selected data path may be null and is passed to changeView unchanged.
		MainView.getSingleton().changeView(MainView.Views.PIVOT, MainView.getSingleton().getDataSetsPanel().getSelectedDataPath());
	}
}
