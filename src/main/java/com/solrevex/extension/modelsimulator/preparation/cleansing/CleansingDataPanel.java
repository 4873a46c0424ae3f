package com.solrevex.extension.modelsimulator.preparation.cleansing;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationDataPanel;
import com.solrevex.tools.I18N;

/**
 * Center panel displaying the data and some additional components depending on the current view.
 *
 */
public class CleansingDataPanel extends AbstractTransformationDataPanel {

	private static final long serialVersionUID = 4940188055851714304L;

	/**
	 * Creates a cleansing panel with the given main view.
	 */
	public CleansingDataPanel(MainView mainView) {
		// Binds this panel to the CLEANSE view. The four icon names come in normal, highlight,
		// disabled and white order, as in AutoCleansingAction.
		super(mainView, MainView.Views.CLEANSE,
				I18N.getGUILabel("turbo_prep.cleansing.commit"),
				"cleanse_icon_16.png", "cleanse_highlight_icon_16.png",
				"cleanse_disabled_icon_16.png", "cleanse_white_icon_16.png");
	}

	@Override
	public AbstractTransformationControlPanel createTransformationControlPanel() {
		return new CleansingControlPanel();
	}

}
