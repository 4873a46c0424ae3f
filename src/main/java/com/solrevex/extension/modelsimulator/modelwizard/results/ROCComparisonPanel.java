/*
 * Shows the ROC curves of several processes together in one ROCChartPlotter, which fills the panel
 * through shared GridBag constraints. addProcessResults adds one named set of curves per process
 * and repaints. clear replaces the plotter so that later results start on an empty chart.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.gui.viewer.ROCChartPlotter;
import com.solrevex.tools.math.ROCData;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel to display the ROC chart comparison for the various predictive modeling processes.
 *
 */
public class ROCComparisonPanel extends JPanel {

	private static final long serialVersionUID = -7957807309729135878L;

	/** ROC Chart Plotter */
	private ROCChartPlotter plotter = new ROCChartPlotter();

	/**
	 * Kept as a field so that clear can add the replacement plotter with the same fill, weights
	 * and 16-pixel insets.
	 */
	private GridBagConstraints c = new GridBagConstraints();

	ROCComparisonPanel() {
		super();

		this.setBackground(Color.WHITE);

		this.setLayout(new GridBagLayout());

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(16, 16, 16, 16);

		this.add(plotter, c);
	}

	/**
	 * Clears out the previous chart.
	 *
	 */
	public void clear() {
		// The old plotter is discarded and a new one is created rather than emptied.
		this.remove(this.plotter);
		this.plotter = new ROCChartPlotter();
		this.add(plotter, c);
	}

	void addProcessResults(AnalyticsProcess process, List<ROCData> rocData) {

		final ModelWizardProcessModel.ModelType modelType = process.getModelType();
		// The data is named by the model type's string, so two processes of the same model type
		// are added under the same name.
		plotter.addROCData(modelType.toString(), rocData);
		plotter.repaint();
	}


}
