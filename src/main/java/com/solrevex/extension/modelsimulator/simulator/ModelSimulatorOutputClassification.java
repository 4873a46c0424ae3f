/*
 * Builds and refreshes the classification results view of a model simulator: a bold error line, a
 * bar chart of class confidences, a histogram of test-data confidences with a marker, a local
 * explanation chart with legend, a performance panel and an HTML narrative, all stacked in a
 * scrollable GridBagLayout. The constructor lays out every component once, sharing one
 * GridBagConstraints whose weightx and gridwidth each add step overwrites, so the add order fixes
 * the rows. calculateTestDataConfidences fills the test-data confidences that later updates read.
 * updateInputSettings applies the model to the chosen inputs on a background worker, then swaps
 * new datasets, header texts and narrative into the existing components on completion.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.extension.modelsimulator.tools.StringTools;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.extension.modelsimulator.ui.ConfidencesTooltipGenerator;
import com.solrevex.extension.modelsimulator.ui.HighlightRenderer;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLDocument;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;

/**
 * The Simulator results panel for classification.
 * 
 */
public class ModelSimulatorOutputClassification extends JPanel implements ModelSimulatorOutput {


	private static final long serialVersionUID = 4276041641766006317L;

	/**
	 * Hex forms of the header text color and the class highlight color, spliced into the HTML font
	 * tags of every section header.
	 */
	private static final String HEADER_COLOR_HEX = ChartTools.toHex(ChartTools.NEUTRAL2_COLOR);
	private static final String CLASS_COLOR_HEX = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);

	/** The maximum number of confidence values to show in the Bar Chart */
	private static final int MAX_CONFIDENCES_COUNT = 10;

	/**
	 * Bar chart of class confidences; built empty at construction, its category plot gets a new
	 * dataset after each successful update.
	 */
	private JFreeChart confidenceChart;

	private ChartPanel confidenceChartPanel;

	/**
	 * Shared renderer for the confidence bars; each update gives it the index of the column to
	 * highlight.
	 */
	private HighlightRenderer confidenceChartRenderer = new HighlightRenderer();

	/**
	 * Result of applying the model to the test data, or null when there is no test data or
	 * applying it failed; when null, updates leave the histogram dataset unchanged.
	 */
	private ExampleSet testDataConfidencesExampleSet;

	/** The error of applying the model to the test data; a later successful input setting shows it again. */
	private String testDataErrorMessage;

	private ChartPanel confidenceDistributionChartPanel;

	/**
	 * Vertical line on the histogram that each update moves to the predicted class's confidence
	 * and relabels with that value as a percentage.
	 */
	private ValueMarker confidenceDistributionMarker;

	private LocalExplanationChart localExplanationChart;

	private LocalExplanationChartLegend localExplanationChartLegend;

	/**
	 * Large title, added above the scroll pane only when panel headers are shown, but rewritten
	 * with the predicted class on every update either way.
	 */
	private JLabel outputHeader;

	/**
	 * Full-width warning line at the top of the content; an empty text with a transparent
	 * background keeps it visually absent.
	 */
	private JLabel errorHeader;

	/**
	 * Always created, even when not added to the layout, because each update and the narrative
	 * read its accuracy, recall and precision.
	 */
	private PerformancePanel performancePanel;

	/**
	 * Read-only HTML pane that receives the generated narrative on every successful update.
	 */
	private JEditorPane narrativeOutputPane;

	/**
	 * Header panels kept as fields so each update can rewrite their titles with the predicted
	 * class.
	 */
	private ChartHeaderPanel classConfidencesHeaderPanel;

	private ChartHeaderPanel confidenceDistributionHeaderPanel;

	private ChartHeaderPanel localExplanationChartHeaderPanel;

	/**
	 * Kept so each update can scroll the content back to its top-left corner.
	 */
	private JScrollPane outputScrollPane;


	/**
	 * The classification output panel
	 * 
	 * @param predictionModel
	 *        The prediction model
	 * @param statistics
	 *        The statistics for the prediction model
	 * @param predictionStatistics
	 *        The statistics used for the local explanations instead of <code>statistics</code>, can be <code>null</code>
	 * @param labelName
	 *        the name of the label attribute
	 * @param testData
	 *        The test data used for the performance overview, can be <code>null</code>
	 * @param showTestDataResults
	 *        Whether or not to show the confidence distribution and performance overview
	 * @param showPanelHeaders
	 *        Whether or not to show the large panel headers
	 * @param showInterpretation
	 *        Whether or not to show the interpretation narrative
	 */
	ModelSimulatorOutputClassification(final Model predictionModel, final PreparationStatistics statistics, final PreparationStatistics predictionStatistics, final String labelName,
			final ExampleSet testData, final boolean showTestDataResults, final boolean showPanelHeaders, final boolean showInterpretation) {
		// All layout work happens here; the panel shows no results until updateInputSettings
		// completes once.
		initGUI(predictionModel, statistics, predictionStatistics, labelName, testData, showTestDataResults, showPanelHeaders, showInterpretation);
	}

	/**
	 * Initializes the GUI
	 */
	private void initGUI(final Model predictionModel, final PreparationStatistics statistics, final PreparationStatistics predictionStatistics,
			final String labelName, final ExampleSet testData, final boolean showTestDataResults, final boolean showPanelHeaders, final boolean showInterpretation) {
		// initialize this panel
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		// initialize main output header
		outputHeader = new JLabel(HTMLStringUtils.encloseInHtml(HTMLStringUtils
				.encloseInTag("h1", I18N.getGUILabel("model_explorer.simulator.predictions_header.label"), new Pair[0])));
		// The header only joins the panel's top region when showPanelHeaders is set; otherwise the
		// scroll pane fills the panel.
		outputHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if(showPanelHeaders){
			add(outputHeader, BorderLayout.NORTH);
		}

		// scrollable content panel
		JPanel scrollableOutputPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		// Rows stretch in both directions but get no extra vertical space; the glue added last
		// takes all leftover height.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		scrollableOutputPanel.setLayout(layout);
		scrollableOutputPanel.setBackground(Color.WHITE);

		// add error label which is hidden at first
		addErrorLabel(scrollableOutputPanel, c);

		// add prediction chart
		c.insets = new Insets(10, 10, 10, 10);
		// The insets of 10 set just above apply to every later chart row, since the error label
		// step set its own zero insets before this point.
		addPredictionChart(statistics, labelName, showTestDataResults, scrollableOutputPanel, c);

		// add confidence distribution
		addConfidenceDistributionChart(showTestDataResults, scrollableOutputPanel, c);

		// add local explanations
		if(predictionStatistics != null) {
			// Local explanations use predictionStatistics when given and fall back to the model's
			// general statistics otherwise.
			addLocalExplanationChart(predictionModel, predictionStatistics, showTestDataResults, scrollableOutputPanel, c);
		} else {
			addLocalExplanationChart(predictionModel, statistics, showTestDataResults, scrollableOutputPanel, c);
		}

		// add performance overview for given test set
		addAccuracyOverview(predictionModel, testData, showTestDataResults, scrollableOutputPanel, c);

		// add interpretation panel
		addInterpretationText(showInterpretation, scrollableOutputPanel, c);

		// glue at bottom to fix tall components
		c.weightx = 1.0;
		// Only this final glue has weighty 1, so extra height collects below the last row and the
		// charts keep their preferred heights instead of stretching.
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(Box.createVerticalGlue(), c);

		// add scrollable part
		outputScrollPane = new ExtendedJScrollPane(scrollableOutputPanel);
		// Without panel headers the scroll pane also drops its border so the content blends into
		// the enclosing view.
		if(!showPanelHeaders){
			outputScrollPane.setBorder(null);
		}
		add(outputScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Adds the (initially hidden) error label used to inform the user about issues when applying the model.
	 */
	private void addErrorLabel(final JPanel scrollableOutputPanel, final GridBagConstraints c) {
		errorHeader = new JLabel();
		errorHeader.setForeground(ChartTools.WARNING_COLOR);
		errorHeader.setBackground(Color.WHITE);
		errorHeader.setFont(errorHeader.getFont().deriveFont(Font.BOLD));
		errorHeader.setText("");
		// A height of 1 and no border keep the empty label close to invisible until
		// setErrorMessage gives it a message.
		errorHeader.setSize(new Dimension(650, 1));
		errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Zero insets and REMAINDER put the error label alone on the first row, spanning the full
		// width.
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(errorHeader, c);
	}

	/**
	 * Adds the prediction bar chart showing the confidences for all classes
	 */
	private void addPredictionChart(final PreparationStatistics statistics, final String labelName, final boolean showTestDataResults,
			final JPanel scrollableOutputPanel, final GridBagConstraints c) {
		// create empty chart
		confidenceChart = ChartFactory.createBarChart(null, null, null, new DefaultCategoryDataset(), PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(confidenceChart);
		confidenceChart.setBackgroundPaint(null);
		confidenceChart.setBackgroundImageAlpha(0.0f);

		// adapt axis labels if there are many characters
		int totalNumberOfCharacters = 0;
		// Sums the character lengths of all label values known to the statistics to decide whether
		// category names fit horizontally.
		Map<String, Integer> labelValueCounts = statistics.getNominalValueCountHandler().getValueCounts(labelName);
		for (String labelValue : labelValueCounts.keySet()) {
			totalNumberOfCharacters += labelValue.length();
		}
		// Long class names are tilted 45 degrees; for example, 12 classes of 9 characters each
		// give 108 characters, which exceeds 100 and rotates the labels.
		if (totalNumberOfCharacters > 100) {
			CategoryAxis axis = confidenceChart.getCategoryPlot().getDomainAxis();
			axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		}

		// set plot style
		CategoryPlot confidencePlot = confidenceChart.getCategoryPlot();
		confidencePlot.setRangeGridlinesVisible(false);
		confidencePlot.setDomainGridlinesVisible(false);
		confidencePlot.setOutlineVisible(false);
		confidencePlot.setRangeZeroBaselineVisible(false);
		confidencePlot.setDomainGridlinesVisible(false);
		confidencePlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
		confidencePlot.setBackgroundImageAlpha(0.0f);
		NumberAxis confidenceRangeAxis = ((NumberAxis) confidencePlot.getRangeAxis());
		// Confidences are shown on a fixed 0 to 1 axis with ticks every 10%, so bar heights stay
		// comparable between updates.
		confidenceRangeAxis.setRange(0.0, 1.0);
		confidenceRangeAxis.setTickUnit(new NumberTickUnit(0.1, new DecimalFormat("##0%")));

		// set renderer
		confidenceChartRenderer.setDrawBarOutline(true);
		confidenceChartRenderer.setShadowVisible(false);
		confidenceChartRenderer.setBarPainter(new StandardBarPainter());
		confidenceChartRenderer.setDefaultToolTipGenerator(new ConfidencesTooltipGenerator());
		// Each bar is labelled with its value ("{2}") formatted as a percentage, drawn in white
		// bold inside the top of the bar.
		confidenceChartRenderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
		confidenceChartRenderer.setDefaultItemLabelsVisible(true);
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
		confidenceChartRenderer.setDefaultPositiveItemLabelPosition(position);
		confidenceChartRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
		confidenceChartRenderer.setDefaultItemLabelPaint(Color.WHITE);
		confidencePlot.setRenderer(confidenceChartRenderer);

		// create panel
		confidenceChartPanel = ChartTools.createChartPanel(confidenceChart, Color.WHITE, false, true);
		// The bottom and right empty borders keep space between this chart and the neighbouring
		// row and column.
		confidenceChartPanel.setPreferredSize(new Dimension(500, 210));
		confidenceChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));

		// add to parent panel
		if(showTestDataResults){
			// With test-data results, this chart takes 70% of the row width and RELATIVE leaves
			// the rest of the row to the histogram added next; without them it takes the whole
			// row.
			c.weightx = 0.7;
			c.gridwidth = GridBagConstraints.RELATIVE;
		}else{
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		classConfidencesHeaderPanel = new ChartHeaderPanel(I18N.getGUILabel("model_explorer.simulator.most_likely_class.label"), confidenceChartPanel);
		scrollableOutputPanel.add(classConfidencesHeaderPanel, c);

	}

	/**
	 * Add confidence distribution chart
	 */
	private void addConfidenceDistributionChart(final boolean showTestDataResults, final JPanel scrollableOutputPanel, final GridBagConstraints c) {

		// Histogram of how confident the model was for the predicted class across the test data;
		// starts with an empty dataset.
		JFreeChart confidenceDistributionChart = ChartFactory.createHistogram(null, null, null, new HistogramDataset(), PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(confidenceDistributionChart);
		confidenceDistributionChart.setBackgroundPaint(null);
		confidenceDistributionChart.setBackgroundImageAlpha(0.0f);
		XYPlot confidenceDistributionPlot = confidenceDistributionChart.getXYPlot();
		confidenceDistributionPlot.setRangeGridlinesVisible(false);
		confidenceDistributionPlot.setDomainGridlinesVisible(false);
		confidenceDistributionPlot.setOutlineVisible(false);
		confidenceDistributionPlot.setRangeZeroBaselineVisible(false);
		confidenceDistributionPlot.setDomainZeroBaselineVisible(false);
		confidenceDistributionPlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
		confidenceDistributionPlot.setBackgroundImageAlpha(0.0f);
		NumberAxis confidenceDomainAxis = (NumberAxis) confidenceDistributionPlot.getDomainAxis();
		// The domain runs from -5% to 105%, leaving a margin outside the 0% and 100% ends of the
		// confidence range.
		confidenceDomainAxis.setRange(-0.05, 1.05);
		confidenceDomainAxis.setTickUnit(new NumberTickUnit(0.1, new DecimalFormat("##0%")));

		// Casts the renderer that the histogram factory supplies so bar style and color can be
		// set.
		XYBarRenderer confidenceDistributionRenderer = (XYBarRenderer) confidenceDistributionPlot.getRenderer();
		confidenceDistributionRenderer.setSeriesPaint(0, ChartTools.CONFIDENCE_COLOR);
		confidenceDistributionRenderer.setBarPainter(new StandardXYBarPainter());
		confidenceDistributionRenderer.setDrawBarOutline(true);
		confidenceDistributionRenderer.setShadowVisible(false);

		// Initial marker position at 50% until the first update moves it.
		double value = 0.5d;
		confidenceDistributionMarker = new ValueMarker(value);
		confidenceDistributionMarker.setPaint(ChartTools.HIGHLIGHT_COLOR);
		confidenceDistributionMarker.setLabel(Tools.formatIntegerIfPossible(value));
		confidenceDistributionMarker.setStroke(new BasicStroke(2.0f));
		confidenceDistributionMarker.setLabelFont(ChartTools.CHART_FONT_BOLD);
		confidenceDistributionMarker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
		confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
		// The 90-pixel top offset drops the label down the line; the -8 horizontal offset pairs
		// with the left anchor, matching what updates use for confidences below 50%.
		confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
		confidenceDistributionPlot.addDomainMarker(confidenceDistributionMarker, Layer.FOREGROUND);

		// Panel and header are always created because updates write to them, but they join the
		// layout only when test-data results are shown.
		confidenceDistributionChartPanel = ChartTools.createChartPanel(confidenceDistributionChart, Color.WHITE);
		confidenceDistributionChartPanel.setPreferredSize(new Dimension(250, 210));
		confidenceDistributionChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
		confidenceDistributionHeaderPanel = new ChartHeaderPanel(I18N.getGUILabel("model_explorer.simulator.confidence_distribution.label"), confidenceDistributionChartPanel);

		// add to parent panel
		if(showTestDataResults){
			// Fills the remaining 30% of the row opened by the prediction chart.
			c.weightx = 0.3;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(confidenceDistributionHeaderPanel, c);
		}
	}

	/**
	 * Calculates the test data confidences by applying the model to the given test data set. If <code>testData</code> is <code>null</code>, the confidences are only reset.
	 */
	void calculateTestDataConfidences(final Model predictionModel, final ExampleSet testData) {
		// Cleared first so a null testData or a failed application leaves no stale confidences
		// from an earlier call.
		testDataConfidencesExampleSet = null;
		if (testData != null) {
			// The model is applied to the materialized example set rather than directly to
			// testData.
			final ExampleSet clonedTestData = MaterializeDataInMemory.materializeExampleSet(testData);
			try {
				testDataConfidencesExampleSet = predictionModel.apply(clonedTestData);
			} catch (OperatorException e) {
				// The message is also kept in testDataErrorMessage so later successful prediction
				// updates show it again instead of clearing it.
				testDataErrorMessage = I18N.getGUILabel("model_explorer.simulator.problem_predictions.label", e.getMessage());
				setErrorMessage(testDataErrorMessage);
			}
		}
	}

	/**
	 * Add the local explanation chart
	 */
	private void addLocalExplanationChart(final Model predictionModel, final PreparationStatistics statistics, final boolean showTestDataResults,
			final JPanel scrollableOutputPanel, final GridBagConstraints c) {

		// add to parent panel
		if(showTestDataResults){
			// Same row split as the prediction chart: 70% with RELATIVE when the performance panel
			// follows on the right, the full row otherwise.
			c.weightx = 0.7;
			c.gridwidth = GridBagConstraints.RELATIVE;
		}else{
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}

		// add local explanation panel
		JPanel localExplanationChartPanel = new JPanel();
		localExplanationChartPanel.setBackground(Color.WHITE);
		localExplanationChartPanel.setLayout(new BoxLayout(localExplanationChartPanel, BoxLayout.PAGE_AXIS));

		// add local explanation chart
		localExplanationChart = new LocalExplanationChart(predictionModel, statistics);
		localExplanationChartPanel.add(localExplanationChart);

		// add local explanation chart legend
		localExplanationChartLegend = new LocalExplanationChartLegend();
		localExplanationChartPanel.add(localExplanationChartLegend);


		// Glue below the chart and legend takes spare height in the vertical box so both stay at
		// the top.
		localExplanationChartPanel.add(Box.createVerticalGlue());
		localExplanationChartPanel.setPreferredSize(new Dimension(500, 290));
		localExplanationChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));
		localExplanationChartHeaderPanel = new ChartHeaderPanel(I18N.getGUILabel("model_explorer.simulator.important_factors.label"), localExplanationChartPanel);
		scrollableOutputPanel.add(localExplanationChartHeaderPanel, c);

	}

	/**
	 * Add performance overview
	 */
	private void addAccuracyOverview(final Model predictionModel, final ExampleSet testData, final boolean showTestDataResults, final JPanel scrollableOutputPanel,
			final GridBagConstraints c) {
		// Built from the test data, which may be null; its accuracy, recall and precision are read
		// back when the narrative is built.
		performancePanel = new PerformancePanel(testData, predictionModel);
		performancePanel.setPreferredSize(new Dimension(250, 290));
		performancePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
		// The accuracy title is fixed, so it is set once here, unlike the other headers that
		// change with the predicted class.
		String accuracyHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.accuracy.label") + "</font>";
		ChartHeaderPanel performanceHeaderPanel = new ChartHeaderPanel(accuracyHeaderString, performancePanel);

		// add to parent panel
		if(showTestDataResults){
			c.weightx = 0.3;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(performanceHeaderPanel, c);
		}
	}

	/**
	 * Add interpretation text
	 */
	private void addInterpretationText(final boolean showInterpretation, final JPanel scrollableOutputPanel, final GridBagConstraints c) {
		String initialText = HTMLStringUtils.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.empty_text.label"));
		// Created with the extended HTML kit's content type and an initial placeholder text shown
		// until the first update.
		narrativeOutputPane = new JEditorPane(new ExtendedHTMLEditorKit().getContentType(), initialText);
		narrativeOutputPane.setText(initialText);
		narrativeOutputPane.setEditable(false);
		narrativeOutputPane.setBackground(getBackground());
		// Setting the content type to HTML here comes before the style rule below, which casts the
		// document to HTMLDocument.
		narrativeOutputPane.setContentType("text/html");
		narrativeOutputPane.setPreferredSize(new Dimension(600, 80));
		narrativeOutputPane.setBorder(null);
		// set default font to match rest of GUI
		String bodyRule = "body {" + " font-family: " + ChartTools.CHART_FONT.getFamily() + ";" + " font-size: " + ChartTools.CHART_FONT.getSize() + "pt;" + " }";
		((HTMLDocument) narrativeOutputPane.getDocument()).getStyleSheet().addRule(bodyRule);
		String interpretationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.interpretation.label") + "</font>";
		ChartHeaderPanel interpretationHeaderPanel = new ChartHeaderPanel(interpretationHeaderString, narrativeOutputPane);

		// add to parent panel
		if(showInterpretation){
			// The narrative always spans the full row when shown.
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(interpretationHeaderPanel, c);
		}
	}

	/**
	 * Applies the model to the given prediction data set and updates the output panel accordingly
	 * 
	 * @param predictionData
	 *        the prediction data set
	 * @param testData
	 *        the test data set
	 * @param predictionModel
	 *        the prediction model
	 */
	@Override
	public void updateInputSettings(final ExampleSet predictionData, final ExampleSet testData, final Model predictionModel, final boolean updateLocalExplanations) {


		// reset and do work in background
		MultiSwingWorker<PredictionResultsClassification, Void> modelApplicationWorker = new MultiSwingWorker<PredictionResultsClassification, Void>() {

			// Runs off the event thread and returns a bundle of datasets and values; a null return
			// tells done() to change nothing.
			@Override
			protected PredictionResultsClassification doInBackground() {

				// try to apply model
				try {

					// Stays null when applying the model fails, which ends the background work
					// without a result.
					ExampleSet predictionResultData = null;
					try {
						predictionResultData = predictionModel.apply(predictionData);
						// A successful application shows the stored test-data error again, or
						// clears the error line when there is none.
						setErrorMessage(testDataErrorMessage);
					} catch (OperatorException e) {
						setErrorMessage(I18N.getGUILabel("model_explorer.simulator.problem_predictions_settings.label", e.getMessage()));
					}

					if (predictionResultData == null) {
						return null;
					}

					// read prediction and confidence
					String predictedClass = predictionResultData.getExample(0).getValueAsString(predictionResultData.getAttributes().getPredictedLabel());
					// Confidence of the predicted class, read from the first example only;
					// predictionData must hold at least one example, otherwise the exception is
					// caught below and the update is skipped.
					double confidenceForExplanation = predictionResultData.getExample(0).getConfidence(predictedClass);

					// get attribute for confidence calculation
					Attribute predictedLabel = predictionResultData.getAttributes().getPredictedLabel();

					List<KeyAndValue> confidenceValues = new LinkedList<KeyAndValue>();
					// With at most 10 class values, the values are ordered by key and the highest
					// confidence is searched for; with more, ordering is not by key and no search
					// is made.
					boolean sortByKey = predictedLabel.getMapping().getValues().size() <= MAX_CONFIDENCES_COUNT;

					// create confidence values
					for (String value : predictedLabel.getMapping().getValues()) {
						// One entry per class value in the predicted label's mapping, holding that
						// class's confidence for the first example.
						double confidence = predictionResultData.getExample(0).getConfidence(value);
						confidenceValues.add(new KeyAndValue(value, confidence, sortByKey, false));
					}

					// sort confidence values
					Collections.sort(confidenceValues);

					// Stays 0 when there are more than 10 classes, so the first bar after sorting
					// is highlighted.
					int highlightColumn = 0;
					double highestValue = Double.NEGATIVE_INFINITY; // initialized with a really small value so that even negative ones have something to compare when they are considered as the biggest value.
					// Finds the position of the largest confidence after sorting; strict
					// greater-than keeps the first of tied values, e.g. confidences sorted as
					// a=0.2, b=0.7, c=0.1 give column 1.
					if (sortByKey) {
						int columnCounter = 0;
						for (KeyAndValue kv : confidenceValues) {
							double currentValue = kv.getValue();
							if (currentValue > highestValue) {
								highlightColumn = columnCounter;
								highestValue = currentValue;
							}
							columnCounter++;
						}
					}

					// The bar dataset is built from the sorted entries with the cap of 10
					// confidences passed along.
					CategoryDataset confidenceBarData = ChartTools.createDoubleBarDataset(confidenceValues, MAX_CONFIDENCES_COUNT);

					HistogramDataset confidenceChartData = null;
					// The histogram uses the test-data confidence attribute of the class predicted
					// for the current input, so it changes with each prediction.
					if (testDataConfidencesExampleSet != null) {
						confidenceChartData = ChartTools.createHistogramDataset(testDataConfidencesExampleSet, testDataConfidencesExampleSet.getAttributes()
								.getConfidence(predictedClass));
					}

					List<KeyAndValue> sortedWeights = new LinkedList<KeyAndValue>();
					// Without a local explanation update the weights stay an empty list, which
					// gives the narrative no top factor to describe.
					if (updateLocalExplanations) {
						sortedWeights = localExplanationChart.calculateSortedLocalWeights(predictionResultData, predictedClass);
					}

					// Bar data is built even from an empty list, but done() only applies it when
					// local explanations are updated.
					CategoryDataset localExplanationsBarData = localExplanationChart.createLocalExplanationBarData(sortedWeights);

					// Every value done() needs is computed here so the event thread only copies
					// results into components.
					return new PredictionResultsClassification(predictedClass, confidenceForExplanation, confidenceBarData, highlightColumn, confidenceChartData,
							localExplanationsBarData, sortedWeights);

				} catch (Throwable e) {
					LogService.getRoot().log(Level.WARNING, "Error for model application in simulator: " + e.getMessage(), e);
				}

				return null;
			};

			// Runs on the event thread after the background work and updates every visible
			// component from the computed results.
			public void done() {

				// Stays null when the worker failed, was interrupted or returned null, in which
				// case the previous display is kept.
				PredictionResultsClassification predictionResults = null;
				try {
					predictionResults = get();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException clears.
					Thread.currentThread().interrupt();
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				} catch (ExecutionException e) {
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				}

				if (predictionResults == null) {
					return;
				}

				// read prediction and confidence
				String predictedClass = predictionResults.getPredictedClass();
				double confidenceForExplanation = predictionResults.getPredictedConfidence();

				// update header
				outputHeader.setText("<html><h1><font color='" + ChartTools.NEUTRAL_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.prediction.label")
						+ ": </font><font color='" + ChartTools.HIGHLIGHT_COLOR_HEX + "'>" + predictedClass + "</font></h1></html>");

				// update confidences bar chart
				confidenceChart.getCategoryPlot().setDataset(predictionResults.getConfidenceBarData());
				// The renderer draws the bar at this index in the highlight color; repaint makes
				// the change visible at once.
				confidenceChartRenderer.setHighlightColumn(predictionResults.getHighlightColumn());
				confidenceChartPanel.repaint();

				// update confidence distribution plot
				if (testDataConfidencesExampleSet != null) {
					// Without test-data confidences the histogram keeps its current dataset while
					// the marker still moves.
					confidenceDistributionChartPanel.getChart().getXYPlot().setDataset(predictionResults.getConfidenceChartData());
				}

				// update confidence distribution marker
				confidenceDistributionMarker.setValue(confidenceForExplanation);
				// The marker label sits left of the line below 50% and right of it at or above
				// 50%; e.g. 0.3 uses CENTER_LEFT with offset -8, and 0.5 uses CENTER_RIGHT with
				// offset 8.
				confidenceDistributionMarker.setLabel(NumberTools.formatPercent(confidenceForExplanation));
				if (confidenceForExplanation < 0.5d) {
					confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
					confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
				} else {
					confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
					confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, 8, 0, 0));
				}
				confidenceDistributionChartPanel.repaint();

				// update local explanation chart
				if (updateLocalExplanations) {
					// Chart data and legend class change together and only when local explanations
					// were recalculated.
					localExplanationChart.updateLocalExplanationBarData(predictionResults.getLocalExplanationsBarData());
					localExplanationChartLegend.setClassToExplain(predictedClass);
				}

				// update accuracy legend
				performancePanel.updatePredictionData(predictedClass);

				// update interpretation narrative
				String narrative = generateNarrative(predictedClass, confidenceForExplanation, predictionResults.getSortedLocalExplanationWeights());
				// Replaces the whole narrative HTML built from the predicted class, its confidence
				// and the sorted weights.
				narrativeOutputPane.setText(narrative);

				// The predicted class in the form used in the three section headers below; the
				// narrative and top header insert the raw class name.
				String predictedClassHtml = StringTools.fontFix(predictedClass);

				// update class confidence header
				String classHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.most_likely.label") + ": " + "</font>" + "<font color='"
						+ CLASS_COLOR_HEX + "'>" + predictedClassHtml + "</font>";
				// The header reads "most likely" followed by the class in the highlight color.
				classConfidencesHeaderPanel.setHeaderText(classHeaderString);

				// The histogram title names a distribution only when test data was passed to this
				// update; otherwise it names just the confidence.
				if (testData != null) {
					// update confidence header
					String confidencesHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.confidence_distribution_for.label") + " "
							+ "</font>" + "<font color='" + CLASS_COLOR_HEX + "'>" + predictedClassHtml + "</font>";
					confidenceDistributionHeaderPanel.setHeaderText(confidencesHeaderString);
				} else {
					// update confidence header
					String confidencesHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.confidence_for.label") + " "
							+ "</font>" + "<font color='" + CLASS_COLOR_HEX + "'>" + predictedClassHtml + "</font>";
					confidenceDistributionHeaderPanel.setHeaderText(confidencesHeaderString);
				}

				// update local explanation header
				String localExplanationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>" + I18N.getGUILabel("model_explorer.simulator.important_factors_for.label")
						+ " " + "</font>" + "<font color='" + CLASS_COLOR_HEX + "'>" + predictedClassHtml + "</font>";
				localExplanationChartHeaderPanel.setHeaderText(localExplanationHeaderString);

				// scroll up on every new input settings
				outputScrollPane.getVerticalScrollBar().setValue(0);
				// Both scroll bars return to the origin so each new prediction is shown from the
				// top.
				outputScrollPane.getHorizontalScrollBar().setValue(0);
			}
		};

		// Starts the worker; this method returns at once and the display changes later in done().
		modelApplicationWorker.execute();

	}

	/**
	 * Generates a text containing the narrative
	 * 
	 * @return narrative
	 */
	private String generateNarrative(final String classToExplain, final double confidence, final List<KeyAndValue> sortedWeights) {

		// Both the class name and the confidence value are drawn in the same highlight color.
		String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		String confidenceColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);

		// Wraps the class and the formatted confidence in bold colored HTML so the localized
		// sentences can insert them as arguments.
		String classString = "<b><font color='" + highlightColorHex + "'>" + classToExplain + "</font></b>";
		String confidenceString = "<b><font color='" + confidenceColorHex + "'>" + NumberTools.formatPercent(confidence) + "</font></b>";

		StringBuilder result = new StringBuilder();
		result.append(
				"<html><p>" + I18N.getGUILabel("model_explorer.simulator.select_inputs.label") + "  ");
		// Bands use strict comparisons: above 95% is super confident, above 80% pretty sure, above
		// 50% most likely, and anything else, including exactly 0.5, reads as a coin toss; exactly
		// 0.8 falls into the most-likely band.
		if (confidence > 0.95) {
			result.append(I18N.getGUILabel("model_explorer.simulator.super_confident.label", classString)).append("  ");
			result.append(I18N.getGUILabel("model_explorer.simulator.confidence_high.label", confidenceString)).append("  ");
			addExplanationText(sortedWeights, result);
		} else if (confidence > 0.8) {
			result.append(I18N.getGUILabel("model_explorer.simulator.pretty_sure.label", classString)).append("  ");
			result.append(I18N.getGUILabel("model_explorer.simulator.confidence_is.label", confidenceString)).append("  ");
			addExplanationText(sortedWeights, result);
		} else if (confidence > 0.5) {
			result.append(I18N.getGUILabel("model_explorer.simulator.outcome_most_likely.label", classString)).append("  ");
			result.append(I18N.getGUILabel("model_explorer.simulator.confidence_only.label", confidenceString)).append("  ");
			addExplanationText(sortedWeights, result);
		} else {
			// Low confidence uses its own wording, but still describes the top factor when weights
			// exist.
			result.append(I18N.getGUILabel("model_explorer.simulator.coin_toss.label", classString)).append("  ");
			result.append(I18N.getGUILabel("model_explorer.simulator.confidence_low.label", confidenceString)).append("  ");
			// describe the biggest factor even so it does not heavily peak in a direction
			if (sortedWeights != null && sortedWeights.size() > 0) {
				// The first entry of the sorted weights is the only factor described; a negative
				// weight is worded as not supporting the class, zero or positive as its biggest
				// support.
				KeyAndValue topKV = sortedWeights.get(0);
				if (topKV.getValue() < 0.0) {
					result.append((I18N.getGUILabel("model_explorer.simulator.not_support.label", HTMLStringUtils.bold(topKV.getKey())))).append("  ");
				} else {
					result.append(I18N.getGUILabel("model_explorer.simulator.biggest_support.label", HTMLStringUtils.bold(topKV.getKey()))).append("  ");
				}
			}
		}

		// Accuracy, recall and precision sentences are each added only when the performance panel
		// returns a number rather than NaN.
		double accuracy = performancePanel.getAccuracy();
		if (!Double.isNaN(accuracy)) {
			result.append(I18N.getGUILabel("model_explorer.simulator.keep_in_mind.label", NumberTools.formatPercent(performancePanel.getAccuracy()))).append("  ");
		}

		// Recall and precision refer to the class being explained, so the sentences quote the same
		// bold colored class name.
		double recall = performancePanel.getRecall(classToExplain);
		if (!Double.isNaN(recall)) {
			result.append(I18N.getGUILabel("model_explorer.simulator.model_says.label", classString, 
					NumberTools.formatPercent(performancePanel.getRecall(classToExplain)))).append("  ");
		}

		double precision = performancePanel.getPrecision(classToExplain);
		if (!Double.isNaN(precision)) {
			result.append(I18N.getGUILabel("model_explorer.simulator.model_correct.label", 
					NumberTools.formatPercent(performancePanel.getPrecision(classToExplain)), classString)).append("  ");
		}
		// Closes the paragraph and the HTML opened at the start of the narrative.
		result.append("</p></html>");
		return result.toString();
	}

	/**
	 * Adds one sentence about the top entry of the sorted weights; null or empty weights add
	 * nothing, and a negative top weight gets the not-supporting wording.
	 */
	private void addExplanationText(List<KeyAndValue> sortedWeights, StringBuilder result) {
		// describe the biggest factor
		if (sortedWeights != null && sortedWeights.size() > 0) {
			KeyAndValue topKV = sortedWeights.get(0);
			if (topKV.getValue() < 0.0) {
				result.append((I18N.getGUILabel("model_explorer.simulator.value_not_support.label", HTMLStringUtils.bold(topKV.getKey())))).append("  ");
			} else {
				result.append(I18N.getGUILabel("model_explorer.simulator.biggest_for_decision.label", HTMLStringUtils.bold(topKV.getKey()))).append("  ");
			}
		}
	}

	/**
	 * Sets the error message shown to the user above the output charts. If {@code null} or the empty {@link String} is provided, the error message is not shown.
	 *
	 * @param message
	 *        the message to show
	 */
	private void setErrorMessage(final String message) {
		// Null and empty both hide the line: no text, no border, height 1 and a transparent
		// background.
		if (message == null || message.length() == 0) {
			errorHeader.setText("");
			errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			errorHeader.setSize(new Dimension(650, 1));
			errorHeader.setBackground(Color.WHITE);
			errorHeader.setOpaque(false);
			repaint();
		} else {
			// A message becomes a padded full-width bar with a light red opaque background.
			errorHeader.setText(message);
			errorHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			errorHeader.setSize(new Dimension(650, 20));
			errorHeader.setBackground(new Color(255, 220, 220));
			errorHeader.setOpaque(true);
			repaint();
		}
	}
}
