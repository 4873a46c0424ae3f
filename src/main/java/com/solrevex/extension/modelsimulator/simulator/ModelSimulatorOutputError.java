package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.operator.Model;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Error panel for the UI of the simulator
 * 
 *
 */
public class ModelSimulatorOutputError extends JPanel implements ModelSimulatorOutput {

	private static final long serialVersionUID = -273917351206184035L;

	ModelSimulatorOutputError(String errorMessage) {
		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setBackground(Color.WHITE);

		// create the label showing the error message
		JLabel errorLabel = new JLabel(errorMessage);
		// Shows the message in the shared warning color.
		errorLabel.setForeground(ChartTools.WARNING_COLOR);

		add(errorLabel);
	}
	
	/**
	 * Does nothing, so this panel can stand in wherever a ModelSimulatorOutput is updated.
	 */
	@Override
	public void updateInputSettings(ExampleSet predictionData, ExampleSet testData, Model predictionModel,
			boolean updateLocalExplanations) {
		// nothing to update on the error panel
	}

}
