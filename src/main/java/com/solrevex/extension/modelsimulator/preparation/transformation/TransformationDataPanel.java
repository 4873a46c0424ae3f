package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.tools.I18N;

/**
 * The TransformationDataPanel is the data panel of the transformation view. It
 * provides a {@link TransformationControlPanel} with the available
 * transformations.
 *
 */
public class TransformationDataPanel extends AbstractTransformationDataPanel {

	private static final long serialVersionUID = -1377487092408162219L;

	/**
	 * Creates a new TransformationDataPanel for the given main view.
	 *
	 */
	public TransformationDataPanel(MainView mainView) {
		// The commit label is passed together with four icon file names, one each for the regular,
		// highlight, disabled and white variants.
		super(mainView, MainView.Views.TRANSFORM, I18N.getGUILabel("turbo_prep.transformation.action.commit"),
				"transform_icon_16.png", "transform_highlight_icon_16.png", "transform_disabled_icon_16.png",
				"transform_white_icon_16.png");
	}

	@Override
	public AbstractTransformationControlPanel createTransformationControlPanel() {
		// Every call builds a new control panel with new transformation instances.
		return new TransformationControlPanel();
	}
}
