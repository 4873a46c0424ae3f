package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.components.ColorIcon;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * JPanel for the bottom of the {@link LocalExplanationChart}
 *
 */
class LocalExplanationChartLegend extends JPanel {

	private static final long serialVersionUID = -1978649710000947443L;
	/**
	 * The icons are static, so all legend instances share them.
	 */
	private static final ColorIcon supportIcon = new ColorIcon(ChartTools.POSITIVE_COLOR);
	private static final ColorIcon noSupportIcon = new ColorIcon(ChartTools.NEGATIVE_COLOR);

	private JLabel supportLabel;
	private JLabel noSupportLabel;

	/**
	 * Special JPanel for the local explanations. The labels change depending on the shown data
	 */
	LocalExplanationChartLegend() {
		super();
		setBackground(Color.WHITE);
		supportLabel = new JLabel(supportIcon);
		noSupportLabel = new JLabel(noSupportIcon);

		setLayout(new FlowLayout(FlowLayout.CENTER));
		// The 10px right border here and the 10px left border on the other label give a 20px gap
		// between the two labels.
		supportLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		add(supportLabel);
		noSupportLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		add(noSupportLabel);
		// Starts with the class-independent texts so the labels are never empty before the first
		// call.
		setClassToExplain(null);
	}

	/**
	 * Sets the labels to {@code classToExplain}. If {@code null} is handed the default labels for regression (or those
	 * that are not tied to a specific class) are shown. If {@code classToExplain} is any other string the labels for
	 * classification are used, using the string as class.
	 *
	 * @param classToExplain
	 * 		can be either {@code null} or the name of the class (in case of classification) to generate explanations for
	 */
	void setClassToExplain(final String classToExplain) {
		// null selects the regression or class-independent texts. Any other string is passed as an
		// argument to the class-specific texts.
		if (classToExplain == null) {
			supportLabel.setText(I18N.getGUILabel("model_explorer.simulator.supports_prediction.label"));
			noSupportLabel.setText(I18N.getGUILabel("model_explorer.simulator.contradicts_prediction.label"));
		} else {
			supportLabel.setText(I18N.getGUILabel("model_explorer.simulator.supports.label", classToExplain));
			noSupportLabel.setText(I18N.getGUILabel("model_explorer.simulator.contradicts.label", classToExplain));
		}
	}
}
