package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * This class is used as the action listener to open the transformation view.
 * <p>
 */
public class TransformAction extends IconAction {

	private static final long serialVersionUID = 6278808576638725280L;

	/**
	 * Constructor for the transform view action
	 */
	public TransformAction() {
		super(I18N.getGUILabel("model_explorer.action.transform"), "transform_icon_16.png", "transform_highlight_icon_16.png", "transform_disabled_icon_16.png", "transform_white_icon_16.png");
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.transform.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selected data path may be null and is handed to changeView as it is.
		MainView.getSingleton().changeView(MainView.Views.TRANSFORM, MainView.getSingleton().getDataSetsPanel().getSelectedDataPath());
	}
}
