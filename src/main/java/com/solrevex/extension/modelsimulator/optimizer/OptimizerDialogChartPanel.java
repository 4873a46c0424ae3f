package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Final panel during optimization and in the end, when the optimization is done, it shows a chart with the fitness
 * over the generations.
 */
class OptimizerDialogChartPanel extends JPanel {
	private static final long serialVersionUID = 1464798512099281141L;

	// chart data and plot for the best fitness
	private XYSeriesCollection fitnessDataCollection = new XYSeriesCollection();
	private XYPlot fitnessPlot;

	// stuff needed for the update of the chart
	private double fitnessMin = Double.POSITIVE_INFINITY;
	private double fitnessMax = Double.NEGATIVE_INFINITY;

	/**
	 * Creates a new chart panel with an intro text and a chart for the fitness.
	 */
	OptimizerDialogChartPanel() {
		initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		// layout for the chart panel
		setLayout(new GridBagLayout());

		GridBagConstraints optimizationChartC = new GridBagConstraints();
		optimizationChartC.fill = GridBagConstraints.BOTH;
		optimizationChartC.weightx = 0;
		optimizationChartC.weighty = 0;
		optimizationChartC.anchor = GridBagConstraints.WEST;
		optimizationChartC.insets = new Insets(10, 10, 10, 10);

		// headers
		JTextPane runningIntroText = new JTextPane();
		runningIntroText.setText(I18N.getGUILabel("model_explorer.optimizer.running_intro.label"));
		runningIntroText.setEditable(false);
		runningIntroText.setBorder(null);
		runningIntroText.setBackground(getBackground());
		// The intro text takes the full width, and its vertical weight stays 0 so the chart below
		// gets all extra height.
		optimizationChartC.weightx = 1;
		optimizationChartC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationChartC.gridx = 1;
		optimizationChartC.gridy = 1;
		add(runningIntroText, optimizationChartC);

		// chart for the fitness
		// init data set for this chart
		XYSeries fitnessSeriesLines = new XYSeries(I18N.getGUILabel("model_explorer.optimizer.fitness_line.label"));
		// Series 0 is drawn as a line and series 1 as points; both receive the same values. The
		// series order must match the renderer indices below.
		fitnessDataCollection.addSeries(fitnessSeriesLines);

		XYSeries fitnessSeriesPoints = new XYSeries(I18N.getGUILabel("model_explorer.optimizer.fitness_points.label"));
		fitnessDataCollection.addSeries(fitnessSeriesPoints);

		JFreeChart fitnessChart = ChartFactory.createScatterPlot(null,
				I18N.getGUILabel("model_explorer.optimizer.generation.label"),
				I18N.getGUILabel("model_explorer.optimizer.fitness.label"),
				fitnessDataCollection, PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(fitnessChart);
		// transparent chart background
		fitnessChart.setBackgroundPaint(null);
		fitnessPlot = (XYPlot) fitnessChart.getPlot();

		// no grid lines, no lines for the axis
		fitnessPlot.setRangeGridlinesVisible(false);
		fitnessPlot.setDomainGridlinesVisible(false);
		fitnessPlot.setOutlineVisible(false);
		fitnessPlot.setRangeZeroBaselineVisible(false);
		fitnessPlot.setDomainZeroBaselineVisible(false);
		fitnessPlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);

		// a line and points for the best fitness found per generation
		XYLineAndShapeRenderer fitnessRenderer = new XYLineAndShapeRenderer();
		fitnessRenderer.setSeriesLinesVisible(0, true);
		fitnessRenderer.setSeriesShapesVisible(0, false);
		fitnessRenderer.setSeriesPaint(0, ChartTools.NEUTRAL_LIGHT_COLOR);
		fitnessRenderer.setSeriesLinesVisible(1, false);
		fitnessRenderer.setSeriesShapesVisible(1, true);
		// The shape is a 6-pixel circle offset by -3 so that it is centered on each data point.
		fitnessRenderer.setSeriesShape(1, new Ellipse2D.Double(-3, -3, 6, 6));
		fitnessRenderer.setSeriesPaint(1, ChartTools.NORMAL_COLOR);
		fitnessPlot.setRenderer(fitnessRenderer);

		ChartPanel fitnessChartPanel = ChartTools.createChartPanel(fitnessChart, getBackground());

		optimizationChartC.weightx = 1;
		optimizationChartC.weighty = 1;
		optimizationChartC.gridwidth = GridBagConstraints.REMAINDER;
		optimizationChartC.gridx = 1;
		optimizationChartC.gridy = 2;
		add(fitnessChartPanel, optimizationChartC);
	}

	/**
	 * Updates the fitness chart after a generation has finished.
	 */
	public void nextGeneration(final Individual best, final int generation) {
		// set new min and max fitness
		fitnessMin = Math.min(fitnessMin, best.getFitness());
		fitnessMax = Math.max(fitnessMax, best.getFitness());

		// update data
		fitnessDataCollection.getSeries(0).add(generation, best.getFitness());
		fitnessDataCollection.getSeries(1).add(generation, best.getFitness());

		// update range with a small margin around the fitness values
		double additionalRange = 0.05;
		if (!Tools.isEqual(fitnessMax, fitnessMin)) {
			// Otherwise the margin is 5% of the span. For example, min 0.2 and max 0.6 give a
			// margin of 0.02, so the range is 0.18 to 0.62.
			additionalRange = 0.05 * Math.abs(fitnessMax - fitnessMin);
		}
		fitnessPlot.getRangeAxis().setRange(fitnessMin - additionalRange, fitnessMax + additionalRange);
		// Padding by one generation on each side keeps the first and last points off the plot
		// edges. For example, generation 10 shows -1 to 11.
		fitnessPlot.getDomainAxis().setRange(-1, generation + 1);
	}
}
