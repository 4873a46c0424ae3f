package com.solrevex.extension.modelsimulator.simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.Tools;


/**
 * The simulator's predicted value for a regression, in large figures.
 */
class PredictionPanelRegression extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel predictionLabel = new JLabel("", SwingConstants.CENTER);

	PredictionPanelRegression() {
		super(new BorderLayout());
		setBackground(Color.WHITE);
		predictionLabel.setFont(ChartTools.CHART_FONT_BOLD.deriveFont(Font.BOLD, 48f));
		predictionLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		add(predictionLabel, BorderLayout.CENTER);
	}

	/** Shows the value with at most three fraction digits. */
	void updatePrediction(double predictedValue) {
		predictionLabel.setText(Tools.formatIntegerIfPossible(predictedValue, 3));
	}
}
