/*
 * Builds the Swing output panel for a classification model in the model simulator. The panel holds
 * a bar chart of class confidences for the current input, a histogram of test-data confidences
 * with a marker, a local explanation chart with a legend, an accuracy panel and an HTML
 * interpretation text. The constructor lays out every component once into a GridBagLayout inside a
 * scroll pane, and each add step mutates one shared GridBagConstraints object, so the order of
 * those steps defines the grid. The histogram only gets data after calculateTestDataConfidences
 * has stored the test set with the model applied. updateInputSettings applies the model on a
 * SwingWorker thread, bundles the results in a PredictionResultsClassification, and its done()
 * method pushes them into the charts, headers, narrative and performance panel on the EDT. Model
 * application errors appear in a label at the top through setErrorMessage.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.extension.modelsimulator.ui.ConfidencesTooltipGenerator;
import com.solrevex.extension.modelsimulator.ui.HighlightRenderer;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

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
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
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
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * This panel holds the explanations, visualizations, and predictions for a classification model.
 *
 */
public class ModelSimulatorOutputClassification extends JPanel implements ModelSimulatorOutput {

	private static final long serialVersionUID = 4276041641766006317L;

	/**
	 * Hex form of the neutral color, used inside HTML font tags for the fixed part of each header
	 * text.
	 */
	private static final String HEADER_COLOR_HEX = ChartTools.toHex(ChartTools.NEUTRAL_COLOR);

	/**
	 * Hex form of the highlight color, used in headers to color the predicted class name.
	 */
	private static final String CLASS_COLOR_HEX = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);

	/**
	 * Class-count cap: with this many classes or fewer, confidences are sorted by key and the
	 * highest one is searched for highlighting. It is also passed to createDoubleBarDataset as the
	 * bar limit.
	 */
	private static final int MAX_CONFIDENCES_COUNT = 10;

	// confidence for each possible class for the current prediction
	private JFreeChart confidenceChart;
	private ChartPanel confidenceChartPanel;
	/**
	 * Kept as a field so done() can tell it which column to highlight after each prediction.
	 */
	private HighlightRenderer confidenceChartRenderer = new HighlightRenderer();

	// confidence distribution data
	private ExampleSet testDataConfidencesExampleSet;
	/** The error of applying the model to the test data; a later successful input setting shows it again. */
	private String testDataErrorMessage;
	private ChartPanel confidenceDistributionChartPanel;
	/**
	 * Vertical line at the predicted class's confidence. done() moves it and flips its label side
	 * after each update.
	 */
	private ValueMarker confidenceDistributionMarker;

	// local explanation chart
	private LocalExplanationChart localExplanationChart;
	/**
	 * The legend is told which class is being explained each time local explanations are updated.
	 */
	private LocalExplanationChartLegend localExplanationChartLegend;

	// free text output
	private JLabel outputHeader;
	/**
	 * Sits in the first grid row at all times and is collapsed to one pixel high while there is no
	 * error.
	 */
	private JLabel errorHeader;
	/**
	 * Besides its own display, this panel supplies the accuracy, recall and precision figures that
	 * generateNarrative reads.
	 */
	private PerformancePanel performancePanel;
	private JEditorPane narrativeOutputPane;

	// headers for the output panels
	private ChartHeaderPanel classConfidencesHeaderPanel;
	private ChartHeaderPanel confidenceDistributionHeaderPanel;
	private ChartHeaderPanel localExplanationChartHeaderPanel;

	// scroll pane
	private JScrollPane outputScrollPane;

	/**
	 * Constructor.
	 *
	 * @param predictionModel  the model to check
	 * @param trainingData  the original training data
	 * @param testData  the test data, possibly null
	 * @param showTestDataResults  if the test data results should be included
	 * @param showPanelHeaders  if the panel headers for the visualizations should be included
	 * @param showInterpretation  if the interpretation text should be included
	 */
	ModelSimulatorOutputClassification(PredictionModel predictionModel, ExampleSet trainingData, ExampleSet testData, boolean showTestDataResults, boolean showPanelHeaders, boolean showInterpretation) {
		// Only builds the components with empty data. Nothing is predicted until
		// updateInputSettings runs.
		initGUI(predictionModel, trainingData, testData, showTestDataResults, showPanelHeaders, showInterpretation);
	}

	/**
	 * Creates the user interface.
	 */
	private void initGUI(PredictionModel predictionModel, ExampleSet trainingData, ExampleSet testData, boolean showTestDataResults, boolean showPanelHeaders, boolean showInterpretation) {

		// main layout
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		// header
		outputHeader = new JLabel("<html><h1>Predictions</h1></html>");
		outputHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The header label is always created because done() sets its text, but it is only added to
		// the panel when showPanelHeaders is true.
		if(showPanelHeaders) {
			add(outputHeader, BorderLayout.NORTH);
		}

		// scrollable prediction results panel
		JPanel scrollableOutputPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// One constraints object is shared by every add step, and each step overwrites weightx,
		// gridwidth and insets before adding. With test results shown, rows pair a 0.7 RELATIVE
		// cell with a 0.3 REMAINDER cell to form two columns. Without them, each component takes a
		// full row.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		// Content rows get no vertical weight, so any extra height goes to the glue added at the
		// end.
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		scrollableOutputPanel.setLayout(layout);
		scrollableOutputPanel.setBackground(Color.WHITE);

		// set error message
		addErrorLabel(scrollableOutputPanel, c);
		// The error label above was added with zero insets. Every component added after this point
		// gets a 10 pixel margin.
		c.insets = new Insets(10, 10, 10, 10);

		// predicted confidences
		addPredictionChart(trainingData, showTestDataResults, scrollableOutputPanel, c);

		// confidence distribution
		addConfidenceDistributionChart(predictionModel, testData, showTestDataResults, scrollableOutputPanel, c);

		// local explanation chart
		addLocalExplanationChart(predictionModel, trainingData, showTestDataResults, scrollableOutputPanel, c);

		// model performance on test data
		addAccuracyOverview(predictionModel, testData, showTestDataResults, scrollableOutputPanel, c);

		// interpretation text
		addInterpretationText(showInterpretation, scrollableOutputPanel, c);

		// add some vertical glue to keep the output compact
		c.weightx = 1;
		// The glue is the only cell with vertical weight 1, so it absorbs the remaining height and
		// keeps the charts packed at the top.
		c.weighty = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(Box.createVerticalGlue(), c);

		// add the prediction panel to the scrollable area
		outputScrollPane = new ExtendedJScrollPane(scrollableOutputPanel);
		if(!showPanelHeaders) {
			outputScrollPane.setBorder(null);
		}
		add(outputScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Add the error label to the output panel.
	 */
	private void addErrorLabel(JPanel scrollableOutputPanel, GridBagConstraints c) {
		errorHeader = new JLabel();
		errorHeader.setForeground(ChartTools.WARNING_COLOR);
		errorHeader.setBackground(Color.WHITE);
		errorHeader.setFont(errorHeader.getFont().deriveFont(Font.BOLD));
		errorHeader.setText("");
		// 650 by 1 is the same collapsed state that setErrorMessage restores for an empty message.
		errorHeader.setSize(new Dimension(650, 1));
		errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		c.insets = new Insets(0, 0, 0, 0);
		// REMAINDER puts the error label on a row of its own, spanning the full width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(errorHeader, c);
	}

	/**
	 * Add the prediction chart to the output panel.
	 */
	private void addPredictionChart(ExampleSet trainingData, boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {

		// create the chart
		confidenceChart = ChartFactory.createBarChart(null, null, null, new DefaultCategoryDataset(), PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(confidenceChart);
		confidenceChart.setBackgroundPaint(null);
		confidenceChart.setBackgroundImageAlpha(0f);

		// check category label length and rotate them, if necessary
		int totalNumberOfCharacters = 0;
		// Requires trainingData to have a label attribute with a nominal mapping; the lengths of
		// all its values are summed.
		for(String labelValue : trainingData.getAttributes().getLabel().getMapping().getValues()) {
			totalNumberOfCharacters += labelValue.length();
		}
		// For example, 5 classes with 25 characters each sum to 125, which is over 100, so the
		// axis labels are tilted by 45 degrees.
		if(totalNumberOfCharacters > 100) {
			CategoryAxis axis = confidenceChart.getCategoryPlot().getDomainAxis();
			axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		}

		// render settings
		CategoryPlot confidencePlot = (CategoryPlot) confidenceChart.getPlot();
		confidencePlot.setRangeGridlinesVisible(false);
		confidencePlot.setDomainGridlinesVisible(false);
		confidencePlot.setOutlineVisible(false);
		confidencePlot.setRangeZeroBaselineVisible(false);
		confidencePlot.setDomainGridlinesVisible(false);
		confidencePlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
		confidencePlot.setBackgroundImageAlpha(0f);

		// y-axis settings for confidence chart
		NumberAxis confidenceRangeAxis = (NumberAxis) confidencePlot.getRangeAxis();
		// Confidences lie between 0 and 1, so the axis is fixed to that range with a tick every
		// 0.1, formatted as a percent, e.g. 0.3 shows as "30%".
		confidenceRangeAxis.setRange(0, 1);
		confidenceRangeAxis.setTickUnit(new NumberTickUnit(0.1, new DecimalFormat("##0%")));

		// renderer settings for the confidence chart
		confidenceChartRenderer.setDrawBarOutline(true);
		confidenceChartRenderer.setShadowVisible(false);
		confidenceChartRenderer.setBarPainter(new StandardBarPainter());
		confidenceChartRenderer.setBaseToolTipGenerator(new ConfidencesTooltipGenerator());
		// {2} is the bar value, formatted with the default percent format, e.g. 0.734 is labelled
		// "73%".
		confidenceChartRenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
		confidenceChartRenderer.setBaseItemLabelsVisible(true);
		// Places each value label inside the bar near its top, drawn in white bold text.
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
		confidenceChartRenderer.setBasePositiveItemLabelPosition(position);
		confidenceChartRenderer.setBaseItemLabelFont(ChartTools.CHART_FONT_BOLD);
		confidenceChartRenderer.setBaseItemLabelPaint(Color.WHITE);
		confidencePlot.setRenderer(confidenceChartRenderer);

		// create the chart panel
		confidenceChartPanel = ChartTools.createChartPanel(confidenceChart, Color.WHITE, false, true);
		confidenceChartPanel.setPreferredSize(new Dimension(500, 210));
		confidenceChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));

		// add the output chart
		if(showTestDataResults) {
			c.weightx = 0.7;
			c.gridwidth = GridBagConstraints.RELATIVE;
		} else {
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}

		classConfidencesHeaderPanel = new ChartHeaderPanel("Most Likely Class", confidenceChartPanel);
		scrollableOutputPanel.add(classConfidencesHeaderPanel, c);
	}

	/**
	 * Add the chart for confidence distribution on test data to the output panel.
	 */
	private void addConfidenceDistributionChart(PredictionModel predictionModel, ExampleSet testData, boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {

		// create the chart
		JFreeChart confidenceDistributionChart = ChartFactory.createHistogram(null, null, null, new HistogramDataset(), PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(confidenceDistributionChart);
		confidenceDistributionChart.setBackgroundPaint(null);
		confidenceDistributionChart.setBackgroundImageAlpha(0f);

		// chart settings
		XYPlot confidenceDistributionPlot = confidenceDistributionChart.getXYPlot();
		confidenceDistributionPlot.setRangeGridlinesVisible(false);
		confidenceDistributionPlot.setDomainGridlinesVisible(false);
		confidenceDistributionPlot.setOutlineVisible(false);
		confidenceDistributionPlot.setRangeZeroBaselineVisible(false);
		confidenceDistributionPlot.setDomainZeroBaselineVisible(false);
		confidenceDistributionPlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
		confidenceDistributionPlot.setBackgroundImageAlpha(0f);

		// domain axis settings for confidence chart
		NumberAxis confidenceDomainAxis = (NumberAxis) confidenceDistributionPlot.getDomainAxis();
		// The domain reaches 5% past each end of the 0 to 1 range, leaving a margin around the
		// extreme confidences.
		confidenceDomainAxis.setRange(-0.05, 1.05);
		confidenceDomainAxis.setTickUnit(new NumberTickUnit(0.1, new DecimalFormat("##0%")));

		// renderer settings
		XYBarRenderer confidenceDistributionRenderer = (XYBarRenderer) confidenceDistributionPlot.getRenderer();
		confidenceDistributionRenderer.setSeriesPaint(0, ChartTools.CONFIDENCE_COLOR);
		confidenceDistributionRenderer.setBarPainter(new StandardXYBarPainter());
		confidenceDistributionRenderer.setDrawBarOutline(true);
		confidenceDistributionRenderer.setShadowVisible(false);

		// value marker
		double value = 0.5;
		confidenceDistributionMarker = new ValueMarker(value);
		confidenceDistributionMarker.setPaint(ChartTools.HIGHLIGHT_COLOR);
		confidenceDistributionMarker.setLabel(Tools.formatIntegerIfPossible(value));
		confidenceDistributionMarker.setStroke(new BasicStroke(2));
		confidenceDistributionMarker.setLabelFont(ChartTools.CHART_FONT_BOLD);
		confidenceDistributionMarker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
		confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
		// This anchor and offset match the case in done() for confidences below 0.5. For 0.5 and
		// up, done() switches to CENTER_RIGHT with an offset of +8.
		confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
		confidenceDistributionPlot.addDomainMarker(confidenceDistributionMarker, Layer.FOREGROUND);

		// create panel
		confidenceDistributionChartPanel = ChartTools.createChartPanel(confidenceDistributionChart, Color.WHITE);
		confidenceDistributionChartPanel.setPreferredSize(new Dimension(250, 210));
		confidenceDistributionChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));

		// add to output if test data results are shown
		confidenceDistributionHeaderPanel = new ChartHeaderPanel("Confidence Distribution", confidenceDistributionChartPanel);
		// Fills the right 30% cell next to the prediction chart, and only when test results are
		// shown.
		if(showTestDataResults) {
			c.weightx = 0.3;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(confidenceDistributionHeaderPanel, c);
		}
	}

	/**
	 * Calculate confidences for test data.
	 *
	 * @param predictionModel  the model to apply
	 * @param testData  the test data, possibly null
	 */
	void calculateTestDataConfidences(PredictionModel predictionModel, ExampleSet testData) {
		// Cleared first, so a missing test set or a failed application leaves no confidences from
		// an earlier call.
		testDataConfidencesExampleSet = null;
		if(testData != null) {
			// The model is applied to the result of materializeExampleSet rather than to testData
			// itself.
			ExampleSet clonedTestData = MaterializeDataInMemory.materializeExampleSet(testData);
			try {
				testDataConfidencesExampleSet = predictionModel.apply(clonedTestData);
			} catch (OperatorException e) {
				// Kept in a field because done() passes it to setErrorMessage after every
				// successful update. A test-data error therefore stays visible, while an earlier
				// prediction error is replaced.
				testDataErrorMessage = "Problem while creating predictions for test data: " + e.getMessage();
				setErrorMessage(testDataErrorMessage);
			}
		}
	}

	/**
	 * Add the local explanation chart to the output panel.
	 */
	private void addLocalExplanationChart(PredictionModel predictionModel, ExampleSet trainingData, boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {
		// Same weights as the prediction chart: the left 70% cell when test results are shown, a
		// full row otherwise.
		if(showTestDataResults) {
			c.weightx = 0.7;
			c.gridwidth = GridBagConstraints.RELATIVE;
		} else {
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}

		// container panel
		JPanel localExplanationChartPanel = new JPanel();
		localExplanationChartPanel.setBackground(Color.WHITE);
		localExplanationChartPanel.setLayout(new BoxLayout(localExplanationChartPanel, BoxLayout.Y_AXIS));

		// local explanation chart
		localExplanationChart = new LocalExplanationChart(predictionModel, trainingData);
		localExplanationChartPanel.add(localExplanationChart);

		// chart legend
		localExplanationChartLegend = new LocalExplanationChartLegend();
		localExplanationChartPanel.add(localExplanationChartLegend);

		// add some glue and set basic layout properties
		localExplanationChartPanel.add(Box.createVerticalGlue());
		localExplanationChartPanel.setPreferredSize(new Dimension(500, 290));
		localExplanationChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));

		// add overall chart to output
		localExplanationChartHeaderPanel = new ChartHeaderPanel("Important Factors for Decision", localExplanationChartPanel);
		scrollableOutputPanel.add(localExplanationChartHeaderPanel, c);
	}

	/**
	 * Add a panel with accuracy metrics.
	 */
	private void addAccuracyOverview(PredictionModel predictionModel, ExampleSet testData, boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {
		// Built even when hidden, because generateNarrative reads its metrics and done() calls
		// updatePredictionData on it.
		performancePanel = new PerformancePanel(testData, predictionModel);
		performancePanel.setPreferredSize(new Dimension(250, 290));
		performancePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));

		String accuracyHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Accuracy</font>";
		ChartHeaderPanel performanceHeaderPanel = new ChartHeaderPanel(accuracyHeaderString, performancePanel);

		// add to output if test data results are shown
		if(showTestDataResults) {
			c.weightx = 0.3;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(performanceHeaderPanel, c);
		}
	}

	/**
	 * Adds the interpretation text to the output panel.
	 */
	private void addInterpretationText(boolean showInterpretation, JPanel scrollableOutputPanel, GridBagConstraints c) {

		// free text components
		String initialText = "<html>Empty Text</html>";
		// The placeholder text is replaced with the generated narrative after each update.
		narrativeOutputPane = new JEditorPane(new ExtendedHTMLEditorKit().getContentType(), initialText);
		narrativeOutputPane.setText(initialText);
		narrativeOutputPane.setEditable(false);
		narrativeOutputPane.setBackground(this.getBackground());
		// The HTML content type makes setText parse the markup that generateNarrative produces.
		narrativeOutputPane.setContentType("text/html");
		narrativeOutputPane.setPreferredSize(new Dimension(600, 80));
		narrativeOutputPane.setBorder(null);
		// Makes the HTML body use the chart font; e.g. a 12 point chart font gives "font-size:
		// 12pt".
		String bodyRule = "body { font-family: " + ChartTools.CHART_FONT.getFamily() + "; " + "font-size: " + ChartTools.CHART_FONT.getSize() + "pt; }";
		((HTMLDocument)narrativeOutputPane.getDocument()).getStyleSheet().addRule(bodyRule);

		String interpretationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Interpretation</font>";
		ChartHeaderPanel interpretationHeaderPanel = new ChartHeaderPanel(interpretationHeaderString, narrativeOutputPane);
		// The interpretation pane is built in every case but only added, as a full-width row, when
		// showInterpretation is true.
		if(showInterpretation) {
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(interpretationHeaderPanel, c);
		}
	}

	/**
	 * Updates the output when the inputs have changed.
	 */
	@Override
	public void updateInputSettings(ExampleSet predictionData, ExampleSet testData, PredictionModel predictionModel, boolean updateLocalExplanations) {

		// Applying the model may take long, so it runs on a background thread and hands its result
		// to done() through get().
		SwingWorker<PredictionResultsClassification, Void> modelApplicationWorker = new SwingWorker<PredictionResultsClassification, Void>() {

			/**
			 * This method can be long-running.
			 */
			@Override
			protected PredictionResultsClassification doInBackground() {
				ExampleSet predictionResultData = null;
				try { // classification model and classification data
					// If apply throws, the message is shown, predictionResultData stays null, this
					// method returns null and done() stops early.
					predictionResultData = predictionModel.apply(predictionData);
				} catch (OperatorException e) {
					setErrorMessage("Problem while creating prediction for settings: " + e.getMessage());
				}

				if(predictionResultData != null) {

					// extract classifications and confidence values
					String predictedClass = predictionResultData.getExample(0).getValueAsString(predictionResultData.getAttributes().getPredictedLabel());
					// The confidence of the predicted class drives the marker, its label and the
					// choice of narrative wording.
					double confidenceForExplanation = predictionResultData.getExample(0).getConfidence(predictedClass);

					// confidences for all possible classes
					Attribute label = predictionModel.getLabel();
					List<KeyAndValue> confidenceValues = new LinkedList<>();
					// For example, 3 classes give sortByKey true, and the highest confidence is
					// found by a scan below. With 15 classes it is false: the order comes from
					// KeyAndValue's comparison with that flag, and highlightColumn stays 0.
					boolean sortByKey = (label.getMapping().getValues().size() <= MAX_CONFIDENCES_COUNT);
					for(String value : label.getMapping().getValues()) {
						double confidence = predictionResultData.getExample(0).getConfidence(value);
						confidenceValues.add(new KeyAndValue(value, confidence, sortByKey, false));
					}
					// Ordering is defined by KeyAndValue's compareTo, which is given the sortByKey
					// flag on construction.
					Collections.sort(confidenceValues);

					// find position of class with highest confidence
					int highlightColumn = 0;
					double highestValue = Double.NEGATIVE_INFINITY;

					// the highlighted column is only searched for when the classes are sorted by key
					if(sortByKey) {
						int columnCounter = 0;
						for(KeyAndValue kv : confidenceValues) {
							double currentValue = kv.getValue();
							if(currentValue > highestValue) {
								highlightColumn = columnCounter;
								highestValue = currentValue;
							}
							columnCounter++;
						}
					}

					// data for confidences chart
					CategoryDataset confidenceBarData = ChartTools.createDoubleBarDataset(confidenceValues, MAX_CONFIDENCES_COUNT);

					// data for confidence distribution chart
					HistogramDataset confidenceChartData = null;
					if(testDataConfidencesExampleSet != null) {
						// The histogram uses each test example's confidence for the currently
						// predicted class, so the distribution changes whenever the predicted
						// class changes.
						confidenceChartData = ChartTools.createHistogramDataset(testDataConfidencesExampleSet, testDataConfidencesExampleSet.getAttributes().getConfidence(predictedClass));
					}

					// data for local explanation chart
					List<KeyAndValue> sortedWeights = new LinkedList<>();
					// When updateLocalExplanations is false the list stays empty. done() then
					// skips the chart update, and the narrative gets no factor sentence.
					if(updateLocalExplanations) {
						sortedWeights = localExplanationChart.calculateSortedLocalWeights(predictionData, predictedClass);
					}
					CategoryDataset localExplanationsBarData = localExplanationChart.createLocalExplanationBarData(sortedWeights);

					// return the object
					return new PredictionResultsClassification(predictedClass, confidenceForExplanation, confidenceBarData, highlightColumn, confidenceChartData, localExplanationsBarData, sortedWeights);
				}

				// something went wrong above, this is already handled through setErrorMessage()
				return null;
			}

			/**
			 * This method will be called on the EDT and update UI components with the results from the classification/prediction.
			 */
			@Override
			public void done() {

				// check for null
				PredictionResultsClassification predictionResults = null;
				try {
					// Exceptions thrown in doInBackground surface as ExecutionException. Either
					// failure is logged, predictionResults stays null and nothing is updated.
					predictionResults = get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				} catch (ExecutionException e) {
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				}
				if(predictionResults == null) {
					return;
				}
				// Clears an earlier prediction error unless a test-data error is stored, in which
				// case that error is shown again.
				setErrorMessage(testDataErrorMessage);

				// job done: update all displays and charts
				String predictedClass = predictionResults.getPredictedClass();
				double confidenceForExplanation = predictionResults.getPredictedConfidence();

				// set output header
				outputHeader .setText("<html><h1><font color='" + ChartTools.NEUTRAL_COLOR_HEX + "'>Prediction: </font><font color='" + ChartTools.HIGHLIGHT_COLOR_HEX + "'>" + predictedClass + "</font></h1></html>");

				// update bar chart
				confidenceChart.getCategoryPlot().setDataset(predictionResults.getConfidenceBarData());
				confidenceChartRenderer.setHighlightColumn(predictionResults.getHighlightColumn());
				confidenceChartPanel.repaint();

				// update confidence distribution chart
				if(testDataConfidencesExampleSet != null) {
					// Without test confidences the histogram keeps its previous or empty dataset,
					// while the marker below still moves.
					confidenceDistributionChartPanel.getChart().getXYPlot().setDataset(predictionResults.getConfidenceChartData());
				}

				// update marker
				confidenceDistributionMarker.setValue(confidenceForExplanation);
				confidenceDistributionMarker.setLabel(Tools.formatPercent(confidenceForExplanation));
				// The label placement flips at 0.5. For example, 0.3 uses CENTER_LEFT with an
				// offset of -8, while 0.8 uses CENTER_RIGHT with +8.
				if(confidenceForExplanation < 0.5) {
					confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
					confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
				} else {
					confidenceDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
					confidenceDistributionMarker.setLabelOffset(new RectangleInsets(90, 8, 0, 0));
				}
				confidenceDistributionChartPanel.repaint();

				// update local explanation weights panel
				if(updateLocalExplanations) {
					// The bar data is only pushed when local explanations were recalculated, so
					// otherwise the chart keeps its previous weights.
					localExplanationChart.updateLocalExplanationBarData(predictionResults.getLocalExplanationsBarData());
					localExplanationChartLegend.setClassToExplain(predictedClass);
				}

				// update the performance panel for the predicted class
				performancePanel.updatePredictionData(predictedClass);

				// set the interpretation text
				String narrative = generateNarrative(predictedClass, confidenceForExplanation, predictionResults.getSortedLocalExplanationWeights());
				narrativeOutputPane.setText(narrative);

				// update headers
				String classHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Most Likely: </font><font color='" + CLASS_COLOR_HEX + "'>" + predictedClass + "</font>";
				classConfidencesHeaderPanel.setHeaderText(classHeaderString);
				// Uses testData as passed to updateInputSettings. With test data the header says
				// "Confidence Distribution for", without it just "Confidence for".
				if(testData != null) {
					String confidencesHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Confidence Distribution for </font><font color='" + CLASS_COLOR_HEX + "'>" + predictedClass + "</font>";
					confidenceDistributionHeaderPanel.setHeaderText(confidencesHeaderString);
				} else {
					String confidencesHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Confidence for </font><font color='" + CLASS_COLOR_HEX + "'>" + predictedClass + "</font>";
					confidenceDistributionHeaderPanel.setHeaderText(confidencesHeaderString);
				}
				String localExplanationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>Important Factors for </font><font color='" + CLASS_COLOR_HEX + "'>" + predictedClass + "</font>";
				localExplanationChartHeaderPanel.setHeaderText(localExplanationHeaderString);

				// scroll all the way to the top
				outputScrollPane.getVerticalScrollBar().setValue(0);
				outputScrollPane.getHorizontalScrollBar().setValue(0);
			}
		};
		modelApplicationWorker.execute();
	}

	/**
	 * Generates basic interpretation text.
	 */
	private String generateNarrative(String classToExplain, double confidence, List<KeyAndValue> sortedWeights) {
		String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		String confidenceColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		// The class name and the confidence are wrapped in bold, colored HTML so they stand out in
		// the narrative.
		String classString = "<b><font color='" + highlightColorHex + "'>" + classToExplain + "</font></b>";
		String confidenceString = "<b><font color='" + confidenceColorHex + "'>" + Tools.formatPercent(confidence) + "</font></b>";

		// start string building
		StringBuilder result = new StringBuilder();
		result.append("<html><p>Select your inputs on the left to see the model's reaction on the right.  ");

		// Four bands of wording: above 0.95, above 0.8, above 0.5, and the rest. For example, 0.9
		// falls in the second band, exactly 0.8 in the third, and 0.5 in the lowest.
		if(confidence > 0.95) {
			result.append("The model is super-confident that the correct prediction is ").append(classString).append(".  ");
			result.append("The confidence for this decision is high with ").append(confidenceString).append(".  ");
			addExplanationText(sortedWeights, result);
		} else if(confidence > 0.8) {
			result.append("The model is pretty sure that this is a case of ").append(classString).append(".  ");
			result.append("The confidence for this decision is ").append(confidenceString).append(".  ");
			addExplanationText(sortedWeights, result);
		} else if(confidence > 0.5) {
			result.append("The outcome is most likely ").append(classString).append(", but the model is not very confident.  ");
			result.append("In fact, the confidence for this decision is only ").append(confidenceString).append(".  ");
			addExplanationText(sortedWeights, result);
		} else {
			result.append("Almost a coin toss but the model's prediction is ").append(classString).append(".  ");
			result.append("The confidence for this decision is very low with only ").append(confidenceString).append(".  ");
			// The lowest band uses its own hedged wording instead of addExplanationText, with the
			// same sign test on the first weight.
			if(sortedWeights != null && sortedWeights.size() > 0) {
				KeyAndValue topKV = sortedWeights.get(0);
				double topSupport = sortedWeights.get(0).getValue();
				if(topSupport < 0) {
					result.append("Don't read too much into this, but it seems that the value of <b>").append(topKV.getKey()).append("</b> does not support this decision.  ");
				} else {
					result.append("Don't read too much into this, but it seems that the biggest support for this decision is coming from <b>").append(topKV.getKey()).append("</b>.  ");
				}
			}
		}

		// model accuracy
		double accuracy = performancePanel.getAccuracy();
		if(!Double.isNaN(accuracy)) {
			result.append("Please keep in mind that ").append(Tools.formatPercent(performancePanel.getAccuracy())).append(" of all predictions done by this model are correct.  ");
		}
		double recall = performancePanel.getRecall(classToExplain);
		if(!Double.isNaN(recall)) {
			result.append("When the model says ").append(classString).append(", it covers ").append(Tools.formatPercent(performancePanel.getRecall(classToExplain))).append(" of those cases.  ");
		}
		double precision = performancePanel.getPrecision(classToExplain);
		if(!Double.isNaN(precision)) {
			result.append("And it is correct with ").append(Tools.formatPercent(performancePanel.getPrecision(classToExplain))).append(" of all predictions for class ").append(classString).append(".  ");
		}

		// closing of paragraph
		result.append("</p></html>");

		// return the full explanation
		return result.toString();
	}


	/**
	 * Add interpretation text if there are weights available.
	 */
	private void addExplanationText(List<KeyAndValue> sortedWeights, StringBuilder result) {
		// Only the first entry of the sorted list is used. A negative weight is described as
		// opposing the decision, and zero or a positive weight as its biggest support.
		if(sortedWeights != null && sortedWeights.size() > 0) {
			KeyAndValue topKV = sortedWeights.get(0);
			double topSupportValue = sortedWeights.get(0).getValue();
			if(topSupportValue < 0) {
				result.append("The value of <b>").append(topKV.getKey()).append("</b> does not support this decision though.  ");
			} else {
				result.append("The biggest support for this decision is coming from <b>").append(topKV.getKey()).append("</b>.  ");
			}
		}
	}

	/**
	 * Set the error text in the interface.
	 *
	 * @param message  the string to display; if null or empty the error message is hidden
	 */
	private void setErrorMessage(String message) {
		// A null or empty message collapses the label to one pixel high, with no padding and a
		// transparent background. Any other message gets 10 pixel padding and a light red
		// background.
		if(message == null || message.length() == 0) {
			errorHeader.setText("");
			errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			errorHeader.setSize(new Dimension(650, 1));
			errorHeader.setBackground(Color.WHITE);
			errorHeader.setOpaque(false);
			repaint();
		} else {
			errorHeader.setText(message);
			errorHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			errorHeader.setSize(new Dimension(650, 20));
			// setOpaque(true) is needed for a JLabel to paint its background color, which is why
			// the empty case turns it off again.
			errorHeader.setBackground(new Color(255, 220, 220));
			errorHeader.setOpaque(true);
			repaint();
		}
	}
}
