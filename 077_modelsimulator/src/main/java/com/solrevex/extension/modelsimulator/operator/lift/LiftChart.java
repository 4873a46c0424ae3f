package com.solrevex.extension.modelsimulator.operator.lift;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Tools;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * This panel contains the gui for showing confidences.
 *
 */
class LiftChart extends JPanel {

	/**
	 * Holds one row's jittered confidence for the target class and whether that row's true label
	 * is the target class. It is unrelated to what the model predicted.
	 */
	private class ConfidenceValue implements Comparable<ConfidenceValue>, Serializable {

		/**
		 * Serialization V.
		 */
		private static final long serialVersionUID = -8329116713771404043L;
		private double confidence;
		private boolean correct;

		ConfidenceValue(double confidence, boolean correct) {
			this.confidence = confidence;
			this.correct = correct;
		}

		public double getConfidence() {
			return confidence;
		}

		boolean isCorrect() {
			return correct;
		}

		/**
		 * Compares the other value against this one, so sorting puts the highest confidence first.
		 */
		@Override
		public int compareTo(ConfidenceValue o) {
			return Double.compare(o.confidence, this.confidence);
		}
	}

	/**
	 * Serialization V.
	 */
	private static final long serialVersionUID = 3790956482016850481L;

	/**
	 * Sets the names for the bins used.
	 */
	private String[] BIN_NAMES = new String[] { "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%",
			"100%" };

	/**
	 * Creates a new {@code LiftChart}.
	 *
	 * @param testData
	 *            the test data with a previously added column per confidence.
	 * @param targetClass
	 *            the class of investigation
	 */
	LiftChart(final ExampleSet testData, final String targetClass) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		// get confidence attribute from appropriate class
		Attribute confidenceAttribute = testData.getAttributes().get("confidence(" + targetClass + ")");

		// get true label
		Attribute labelAttribute = testData.getAttributes().getLabel();

		// get random generator with seed
		final RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(true, 1977);

		// create list of confidence values per row
		int totalOfClass = 0;
		List<ConfidenceValue> confidences = new ArrayList<>(testData.size());
		// The generator uses a fixed seed, so the jitter and the order among tied confidences
		// repeat on every run. The jitter of up to ±0.001 can push a value slightly below 0 or
		// above 1, which the bin code clamps back.
		for (Example example : testData) {

			// get confidence of that class
			double confidence = example.getValue(confidenceAttribute);
			// fuzzyfy confidence a bit
			confidence += randomGenerator.nextDoubleInRange(-0.001, 0.001);

			// get empirical class
			String trueClass = example.getValueAsString(labelAttribute);

			// A missing label compares unequal, so such a row counts as not matching the target
			// class.
			boolean correct = targetClass.equals(trueClass);
			if (correct) {
				// increase total
				totalOfClass++;
			}
			confidences.add(new ConfidenceValue(confidence, correct));

		}
		// Sorts by descending confidence, so bin 0 takes the top tenth of rows, bin 1 the next
		// tenth, and so on.
		Collections.sort(confidences);

		// create chart with bar dataset
		JFreeChart chart = ChartFactory.createBarChart(null, null, null, null, PlotOrientation.VERTICAL, true, true,
				false);
		ChartTools.setDefaultChartFonts(chart);
		// With a null background the chart draws none, and the white plot and panel show through.
		chart.setBackgroundPaint(null);

		// get plot
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(Color.WHITE);

		// get renderer of line and set data
		CategoryItemRenderer lineRenderer = new LineAndShapeRenderer();
		lineRenderer.setSeriesPaint(0, ChartTools.HIGHLIGHT_COLOR);
		lineRenderer.setSeriesStroke(0, new BasicStroke(2.0f));
		lineRenderer.setSeriesShape(0, new Ellipse2D.Double(-4.0, -4.0, 8.0, 8.0));
		lineRenderer.setBaseItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
		lineRenderer.setBaseItemLabelsVisible(true);
		lineRenderer.setBaseItemLabelFont(ChartTools.CHART_FONT_BOLD);
		lineRenderer.setBaseItemLabelPaint(ChartTools.NEUTRAL_COLOR);
		// The line uses dataset and renderer index 0 and the bars use index 1. Each renderer must
		// share its dataset's index.
		plot.setDataset(0, createLineDataset(confidences, totalOfClass, targetClass, lineRenderer));
		plot.setRenderer(0, lineRenderer);

		// set bar renderer
		BarRenderer barRenderer = new BarRenderer();
		barRenderer.setBarPainter(new StandardBarPainter());
		barRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
		barRenderer.setDrawBarOutline(true);
		barRenderer.setShadowVisible(false);
		barRenderer.setBaseItemLabelGenerator(
				new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
		barRenderer.setBaseItemLabelsVisible(true);
		// Bar labels sit inside the top of each bar and are painted white below to contrast with
		// the bar colour.
		ItemLabelPosition barLabelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
		barRenderer.setBasePositiveItemLabelPosition(barLabelPosition);
		barRenderer.setBaseItemLabelFont(ChartTools.CHART_FONT_BOLD);
		barRenderer.setBaseItemLabelPaint(Color.WHITE);
		plot.setDataset(1, createBarDataset(confidences, targetClass, barRenderer));
		plot.setRenderer(1, barRenderer);

		// set axes
		plot.setDomainAxis(new CategoryAxis("Population %"));
		plot.setRangeAxis(new NumberAxis("Target %"));
		((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(NumberFormat.getPercentInstance());
		// The range stops a little above 100% so labels on full-height bars and points still fit.
		plot.getRangeAxis().setRange(0.0, 1.04);
		((NumberAxis) plot.getRangeAxis()).setTickUnit(new NumberTickUnit(0.05));
		plot.getDomainAxis().setTickLabelFont(ChartTools.CHART_FONT);
		plot.getDomainAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);
		plot.getRangeAxis().setTickLabelFont(ChartTools.CHART_FONT);
		plot.getRangeAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);

		// set range grid lines on
		plot.setRangeGridlinesVisible(true);
		plot.setRangeGridlinePaint(ChartTools.NEUTRAL_LIGHT_COLOR);

		LegendTitle legendTitle = chart.getLegend();
		legendTitle.setPosition(RectangleEdge.TOP);
		legendTitle.setFrame(BlockBorder.NONE);
		legendTitle.setItemFont(ChartTools.CHART_FONT_BOLD);

		// set plot to panel
		ChartPanel chartPanel = ChartTools.createChartPanel(chart, Color.WHITE, false, true);
		chartPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		add(chartPanel, BorderLayout.CENTER);
	}

	/**
	 * Creates a new default cat dataset.
	 *
	 * @param confidences
	 *            the confidences
	 * @param targetClass
	 *            the target class
	 * @param barRenderer
	 *            the renderer
	 *
	 * @return the default cat dataset
	 */
	private DefaultCategoryDataset createBarDataset(final List<ConfidenceValue> confidences, final String targetClass,
			final CategoryItemRenderer barRenderer) {
		// build bins
		int numberPerBin = (int) Math.ceil((double) confidences.size() / BIN_NAMES.length);

		// bar key
		String series = "Correct in Confidence Segment";

		// create dataset and meta data for each bar for tooltips
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// numberPerBin rounds up. For example, 25 rows give 3 per bin, so the bins hold
		// 3,3,3,3,3,3,3,3,1,0 rows. binSizes and minConfidences keep per-bin figures for the
		// tooltip, indexed by bin.
		final int[] binSizes = new int[BIN_NAMES.length];
		final double[] minConfidences = new double[BIN_NAMES.length];

		// count position
		int confidenceCounter;

		// set bars
		for (int i = 0; i < BIN_NAMES.length; i++) {

			int correctCounter = 0;
			int totalCounter = 0;
			// An empty bin keeps +infinity here and is clamped to 1.0 below, or to 0 if it is the
			// last bin.
			double minConfidence = Double.POSITIVE_INFINITY;

			// compute percentage for the bin
			for (confidenceCounter = i * numberPerBin; confidenceCounter < (i + 1) * numberPerBin
					&& confidenceCounter < confidences.size(); confidenceCounter++) {

				totalCounter++;

				// if category of bin up to now is equal to target, increase
				if (confidences.get(confidenceCounter).isCorrect()) {
					correctCounter++;
				}
				minConfidence = Math.min(minConfidence, confidences.get(confidenceCounter).getConfidence());
			}
			// due to fuzzyfying we correct here
			if (minConfidence > 1.0) {
				minConfidence = 1.0;
			}
			// The last bin always reports 0, so the segments together reach down to zero
			// confidence. Negative jittered values are raised to 0 as well.
			if (minConfidence < 0.0 || i == BIN_NAMES.length - 1) {
				minConfidence = 0.0;
			}
			minConfidences[i] = minConfidence;
			// The bar height is the share of this bin's rows labelled with the target class. An
			// empty bin gives 0/0, which is NaN.
			binSizes[i] = totalCounter;

			// set bins to dataset
			dataset.addValue((double) correctCounter / totalCounter, series, LiftChart.this.BIN_NAMES[i]);
		}

		// set tool tip
		barRenderer.setBaseToolTipGenerator((dataset1, row, column) -> {
			// The column index equals the bin index because categories are added in BIN_NAMES
			// order.
			double value = dataset1.getValue(row, column).doubleValue();
			return "<html>Percentage of correctly as <b>'" + targetClass
					+ "'</b> predicted cases in this confidence segment: <b>" + Tools.formatPercent(value) + "</b><br />"
					+ "Bin size: " + Tools.formatIntegerIfPossible(binSizes[column], 0, true) + "<br />"
					+ "Minimal confidence for this bin: " + Tools.formatIntegerIfPossible(minConfidences[column])
					+ "</html>";
		});

		return dataset;
	}

	/**
	 * Creates a new default cat dataset.
	 *
	 * @param confidences
	 *            the confidences
	 * @param totalOfClass
	 *            the total of class
	 * @param targetClass
	 *            the target class
	 * @param lineRenderer
	 *            the line renderer
	 *
	 * @return the default cat dataset
	 */
	private DefaultCategoryDataset createLineDataset(final List<ConfidenceValue> confidences, final int totalOfClass,
			final String targetClass, final CategoryItemRenderer lineRenderer) {

		// build bins
		int numberPerBin = (int) Math.ceil((double) confidences.size() / BIN_NAMES.length);

		// dataset key
		String series = "Cumulative Coverage of " + targetClass;

		// create dataset and meta data for each line segment
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// correctCounter is never reset between bins, so each point is cumulative. Dividing by
		// totalOfClass makes the last point 1.0 whenever totalOfClass is positive. For example, 40
		// target rows with 30 in the first three bins give 75% at "30%". If totalOfClass is 0,
		// every point stays at 0.
		int correctCounter = 0;
		final double[] minConfidences = new double[BIN_NAMES.length];

		// count position
		int confidenceCounter;

		// set bars
		for (int i = 0; i < BIN_NAMES.length; i++) {

			double minConfidence = Double.POSITIVE_INFINITY;

			// compute percentage for the bin
			for (confidenceCounter = i * numberPerBin; confidenceCounter < (i + 1) * numberPerBin
					&& confidenceCounter < confidences.size(); confidenceCounter++) {

				// if category of bin up to now is equal to target, increase
				if (confidences.get(confidenceCounter).isCorrect()) {
					correctCounter++;
				}
				minConfidence = Math.min(minConfidence, confidences.get(confidenceCounter).getConfidence());
			}
			// due to fuzzyfying we correct here
			if (minConfidence > 1.0) {
				minConfidence = 1.0;
			}
			if (minConfidence < 0.0 || i == BIN_NAMES.length - 1) {
				minConfidence = 0.0;
			}
			minConfidences[i] = minConfidence;

			// set bins to dataset
			dataset.addValue(totalOfClass > 0 ? (double) correctCounter / totalOfClass : 0.0d, series, LiftChart.this.BIN_NAMES[i]);
		}

		// set tool tip
		lineRenderer.setBaseToolTipGenerator((dataset1, row, column) -> {
			double value = dataset1.getValue(row, column).doubleValue();
			return "<html>Cumulative percentage of correctly as <b>'" + targetClass
					+ "'</b> predicted cases for all confidences higher than this: <b>" + Tools.formatPercent(value)
					+ "</b><br />" + "Total number of cases for '" + targetClass + "': "
					+ Tools.formatIntegerIfPossible(totalOfClass, 0, true) + "<br />"
					+ "Minimal confidence for this bin: " + Tools.formatIntegerIfPossible(minConfidences[column])
					+ "</html>";
		});

		return dataset;
	}

}
