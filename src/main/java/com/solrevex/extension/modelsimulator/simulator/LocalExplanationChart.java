package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.explanation.ExplainPredictions;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.extension.modelsimulator.ui.PositiveNegativeRenderer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.Model;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Chart class for the bar chart that is used to explain the local weights results.
 * 
 */
@SuppressWarnings("deprecation")
class LocalExplanationChart extends JPanel {

	private static final long serialVersionUID = -956741022283577570L;

	private static final int MAX_ATTRIBUTES = 7;
	private static final int SAMPLE_SIZE = 1000;

	private JFreeChart limeChart;
	private ChartPanel limeChartPanel;

	private ExplainPredictions localExplanation;

	LocalExplanationChart(Model model, PreparationStatistics statistics) {

		// initialize panel
		this.setBackground(Color.WHITE);

		localExplanation = new ExplainPredictions(model, statistics);
		localExplanation.setSampleSize(SAMPLE_SIZE);

		setLayout(new BorderLayout());

		// Starts with an empty dataset and no title, axis labels, legend, tooltips or URLs.
		// Horizontal bars put the attribute names on the vertical axis.
		limeChart = ChartFactory.createBarChart(null, null, null, new DefaultCategoryDataset(),
				PlotOrientation.HORIZONTAL, false, false, false);
		ChartTools.setDefaultChartFonts(limeChart);
		// Transparent chart background lets the white panel show through.
		limeChart.setBackgroundPaint(null);
		limeChart.setBackgroundImageAlpha(0);

		// do not show the grid lines, outline and zero baseline
		CategoryPlot plot = (CategoryPlot) limeChart.getPlot();
		plot.setRangeGridlinesVisible(false);
		plot.setDomainGridlinesVisible(false);
		plot.setOutlineVisible(false);
		plot.setRangeZeroBaselineVisible(false);
		plot.setDomainGridlinesVisible(false);
		plot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
		plot.setBackgroundImageAlpha(0f);
		// With horizontal orientation, this puts the weight axis along the bottom.
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);

		// customize the font of the axis labels
		plot.getRangeAxis().setLabelFont(ChartTools.CHART_FONT);
		plot.getRangeAxis().setTickLabelFont(ChartTools.CHART_FONT);
		plot.getDomainAxis().setLabelFont(ChartTools.CHART_FONT);
		plot.getDomainAxis().setTickLabelFont(ChartTools.CHART_FONT);

		// color coding
		final PositiveNegativeRenderer limeChartRenderer = new PositiveNegativeRenderer();
		limeChartRenderer.setDrawBarOutline(true);
		limeChartRenderer.setShadowVisible(false);
		// Flat bars without gradient.
		limeChartRenderer.setBarPainter(new StandardBarPainter());
		plot.setRenderer(limeChartRenderer);

		limeChartPanel = ChartTools.createChartPanel(limeChart, Color.WHITE);

		add(limeChartPanel, BorderLayout.CENTER);

	}

	/**
	 * Use the explanations of the method ExplainPredictions to obtain the Lime weights
	 * 
	 * @param predictionData
	 *            examples to be predicted
	 * @param classToExplain
	 *            the class for which the weights will calculate the explanation
	 * @return a sorted List of KeyAndValue objects with the results attribute name - lime weight
	 */
	List<KeyAndValue> calculateSortedLocalWeights(ExampleSet predictionData, String classToExplain) {

		// calculate the local attribute weights
		List<KeyAndValue> allWeights = new LinkedList<>();

		// On OperatorException the list stays the empty one created above, so the chart gets no
		// bars.
		try {
			allWeights = localExplanation.getLocalAttributeWeightsForSingleExample(predictionData, classToExplain);
		} catch (OperatorException e) {
			LogService.getRoot().log(Level.WARNING,
					"Could not calculate local attribute weights: " + e.getMessage(), e);
		}

		// Sorts in place by KeyAndValue's natural ordering.
		Collections.sort(allWeights);

		return allWeights;
	}

	/**
	 * Create the local explanation bar dataset based on at most MAX_ATTRIBUTES KeyAndValue objects of the given list
	 * 
	 * @param allWeights
	 *            a List of KeyAndValue objects containing the results attribute name - lime weight
	 * @return the dataset containing the local weight values and the attribute names
	 */
	CategoryDataset createLocalExplanationBarData(List<KeyAndValue> allWeights) {
		// The dataset holds at most MAX_ATTRIBUTES (7) entries of the given list.
		return ChartTools.createDoubleBarDataset(allWeights, MAX_ATTRIBUTES);
	}

	/**
	 * Update the current data of the local explanation chart, the X range axis and finally repaint the panel
	 * 
	 * @param localExplanationData
	 *            the dataset containing the local weights values and the attribute names
	 */
	void updateLocalExplanationBarData(CategoryDataset localExplanationData) {

		// compute the max weight (including negative values)
		double maxRange = 0;

		// Only the first series (row 0) is read; each column is one attribute.
		for (int i = 0; i < localExplanationData.getColumnCount(); i++) {
			double value = Math.abs(localExplanationData.getValue(0, i).doubleValue());
			if (value > maxRange) {
				maxRange = value;
			}
		}

		// A floor of 0.1 keeps the range non-empty when all weights are zero or there are no
		// columns. JFreeChart rejects a range whose bounds are equal.
		if (maxRange < 0.1) {
			maxRange = 0.1;
		}
		
		// Keep the axis symmetric around zero so positive and negative weights share one scale;
		// weights 0.3 and -0.8 give a range of -0.8 to 0.8.
		limeChart.getCategoryPlot().getRangeAxis().setRange(-maxRange, maxRange);

		// Setting an explicit range turns off auto-ranging, so the new dataset does not rescale
		// the axis set above.
		limeChart.getCategoryPlot().setDataset(localExplanationData);

		limeChartPanel.repaint();
	}

}
