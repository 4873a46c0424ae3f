package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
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

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import javax.swing.text.html.HTMLDocument;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.HistogramDataset;

/**
 * This class contains all the output for a given simulation for the regression model case.
 * 
 */
public class ModelSimulatorOutputRegression extends JPanel implements ModelSimulatorOutput {

	private static final long serialVersionUID = -279502764926113085L;

	/**
	 * The header color is converted to hex once and shared by every card header.
	 */
	private static final String HEADER_COLOR_HEX = ChartTools.toHex(ChartTools.NEUTRAL2_COLOR);


	private PredictionPanelRegression predictionPanelRegression;
	private ChartPanel testDataPredictionsDistributionChartPanel;
	private ValueMarker testDataPredictionsDistributionMarker;
	private double testDataPredictionsMedian;

	private LocalExplanationChart localExplanationChart;

	private JLabel errorHeader;

	/** The error of applying the model to the test data; a later successful input setting shows it again. */
	private String testDataErrorMessage;

	private PerformancePanel performancePanel;

	private JEditorPane narrativeOutputPane;

	private JScrollPane outputScrollPane;


	/**
	 * Creates a new simulator output panel for the regression case. No GUI is rendered til
	 * {@link #initGUI(Model, PreparationStatistics, PreparationStatistics, ExampleSet, boolean, boolean, boolean)}
	 * is called, which is done below.
	 * 
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param statistics
	 *            the statistics for the preparation data that we use to plot the simulation results
	 *            of the prepared data
	 * @param predictionStatistics
	 *            the statistics for the original data, useful when telling the user what the value
	 *            for the expression should be
	 * @param testData
	 *            the test data in case it comes as an input, otherwise null. It is needed
	 *            for building the distribution of predictions chart, as well as for showing the
	 *            overall model accuracy
	 * @param showTestDataResults
	 *            this flag controls whether we need to render and update the visual components for
	 *            the test data output
	 * @param showPanelHeaders
	 *            this flag controls whether we need to render a card like header for this panel
	 * @param showInterpretation
	 *            this flag controls whether we need draw the interpretation part of the panel
	 */
	ModelSimulatorOutputRegression(Model predictionModel, PreparationStatistics statistics,
			PreparationStatistics predictionStatistics, ExampleSet testData, boolean showTestDataResults,
			boolean showPanelHeaders, boolean showInterpretation) {
		// The whole GUI is built in the constructor, so all fields used by updateInputSettings are
		// set before it can be called, except the test-distribution chart fields.
		initGUI(predictionModel, statistics, predictionStatistics, testData, showTestDataResults, showPanelHeaders,
				showInterpretation);
	}

	/**
	 * Initializes the GUI.
	 * 
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param statistics
	 *            the statistics for the preparation data that we use to plot the simulation results
	 *            of the prepared data
	 * @param predictionStatistics
	 *            the statistics for the original data, useful when telling the user what the value
	 *            for the expression should be
	 * @param testData
	 *            the test data in case it comes as an input, otherwise null. It is needed
	 *            for building the distribution of predictions chart, as well as for showing the
	 *            overall model accuracy
	 * @param showTestDataResults
	 *            this flag controls whether we need to render and update the visual components for
	 *            the test data output
	 * @param showPanelHeaders
	 *            this flag controls whether we need to render a card like header for this panel
	 * @param showInterpretation
	 *            this flag controls whether we need draw the interpretation part of the panel
	 */
	private void initGUI(Model predictionModel, PreparationStatistics statistics,
			PreparationStatistics predictionStatistics, final ExampleSet testData, boolean showTestDataResults,
			boolean showPanelHeaders, boolean showInterpretation) {

		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		String neutralColorHex = ChartTools.toHex(ChartTools.NEUTRAL_COLOR);

		// add the output header
		JLabel outputHeader = new JLabel("<html><h1><font color='" + neutralColorHex + "'>"
				+ I18N.getGUILabel("model_explorer.simulator.prediction.label") + "</font></h1></html>");
		outputHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (showPanelHeaders) {
			// The header label is always built but only added when panel headers are requested.
			add(outputHeader, BorderLayout.NORTH);
		}

		// we will use two horizontal places in the layout
		JPanel scrollableOutputPanel = new JPanel();

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;

		// tells the panel that it cannot use vertical space (will use glue)
		c.weighty = 0.0;

		// anchor anything we have to the upper left (no gaps)
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		// All add methods share the single constraints object c. Each one must set weightx,
		// gridwidth and insets itself before adding, since values left by the previous call carry
		// over.
		scrollableOutputPanel.setLayout(layout);
		scrollableOutputPanel.setBackground(Color.WHITE);

		// component for the error header
		addErrorLabel(scrollableOutputPanel, c);

		// set layout for the content of the text panel
		c.insets = new Insets(10, 10, 10, 10);

		// component for the predicted label
		addPredictionLabel(showTestDataResults, scrollableOutputPanel, c);

		// the confidence distribution chart
		addConfidenceDistributionChart(predictionModel, testData, showTestDataResults, scrollableOutputPanel, c);

		// the local explanation chart
		if (predictionStatistics != null) {
			// for the local explanation chart we need to use the statistics that refer to the
			// untouched original data, including the target feature
			addLocalExplanationChart(predictionModel, predictionStatistics, showTestDataResults, scrollableOutputPanel,
					c);
		} else {
			// prediction data not available, use preparation data for explanation
			addLocalExplanationChart(predictionModel, statistics, showTestDataResults, scrollableOutputPanel, c);
		}

		// accuracy overview
		addAccuracyOverview(predictionModel, testData, showTestDataResults, scrollableOutputPanel, c);

		// the interpretation text
		addInterpretationText(showInterpretation, scrollableOutputPanel, c);

		// add glue to push everything up
		c.weightx = 1.0;
		// The glue needs weighty 1.0 and REMAINDER so it forms its own last row and fills the
		// remaining height under the cards.
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(Box.createVerticalGlue(), c);

		outputScrollPane = new ExtendedJScrollPane(scrollableOutputPanel);
		// Without the card header, the scroll pane border is removed so the panel sits flush in
		// its container.
		if (!showPanelHeaders) {
			outputScrollPane.setBorder(null);
		}
		add(outputScrollPane, BorderLayout.CENTER);

	}

	/**
	 * Adds the prediction label.
	 * 
	 * @param showTestDataResults
	 *            the flag controlling whether this output needs to be shown
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addPredictionLabel(boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {
		predictionPanelRegression = new PredictionPanelRegression();
		predictionPanelRegression.setPreferredSize(new Dimension(500, 210));
		predictionPanelRegression.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));
		if (showTestDataResults) {
			c.weightx = 0.7;
			// RELATIVE puts this card next to the last one in its row, so the distribution card
			// that follows with REMAINDER shares the row at 0.3 weight. Without test results this
			// card takes the full row alone.
			c.gridwidth = GridBagConstraints.RELATIVE;
		} else {
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		String predictionHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
				+ I18N.getGUILabel("model_explorer.simulator.prediction.label") + "</font>";
		ChartHeaderPanel regressionPredictionHeaderPanel = new ChartHeaderPanel(predictionHeaderString,
				predictionPanelRegression);
		scrollableOutputPanel.add(regressionPredictionHeaderPanel, c);

	}

	/**
	 * Adds the prediction confidence distribution chart.
	 * 
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param testData
	 *            the test data in case it comes as an input, otherwise null. It is needed
	 *            for building the distribution of predictions chart, as well as for showing the
	 *            overall model accuracy
	 * @param showTestDataResults
	 *            the flag controlling whether this output needs to be shown
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addConfidenceDistributionChart(Model predictionModel, final ExampleSet testData,
			boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {
		ExampleSet testDataPredictionsExampleSet = null;
		if (testData != null) {
			// for performance reasons, we first transform the data to a MemoryExampleSet
			ExampleSet clonedTestData = MaterializeDataInMemory.materializeExampleSet(testData);

			try {
				testDataPredictionsExampleSet = predictionModel.apply(clonedTestData);
			} catch (OperatorException e) {
				// On failure the predictions set stays null, so the warning branch below runs. The
				// chart panel and marker fields then stay null for the whole lifetime of this
				// panel.
				testDataErrorMessage = I18N.getGUILabel("model_explorer.simulator.problem_predictions.label",
						e.getMessage());
				setErrorMessage(testDataErrorMessage);
			}
		}

		if (testDataPredictionsExampleSet != null) {
			// create histogram including the actual statistics of the test predictions
			HistogramDataset predictionDistributionChartData = ChartTools.createHistogramDataset(
					testDataPredictionsExampleSet, testDataPredictionsExampleSet.getAttributes().getPredictedLabel());
			JFreeChart testDataPredictionsDistributionChart = ChartFactory.createHistogram(null, null, null,
					predictionDistributionChartData, PlotOrientation.VERTICAL, false, false, false);
			ChartTools.setDefaultChartFonts(testDataPredictionsDistributionChart);
			testDataPredictionsDistributionChart.setBackgroundPaint(null);
			testDataPredictionsDistributionChart.setBackgroundImageAlpha(0f);
			XYPlot testDataPredictionsDistributionPlot = (XYPlot) testDataPredictionsDistributionChart.getPlot();
			testDataPredictionsDistributionPlot.setRangeGridlinesVisible(false);
			testDataPredictionsDistributionPlot.setDomainGridlinesVisible(false);
			testDataPredictionsDistributionPlot.setOutlineVisible(false);
			testDataPredictionsDistributionPlot.setRangeZeroBaselineVisible(false);
			testDataPredictionsDistributionPlot.setDomainZeroBaselineVisible(false);
			testDataPredictionsDistributionPlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
			testDataPredictionsDistributionPlot.setBackgroundImageAlpha(0f);
			XYBarRenderer testDataPredictionsDistributionRenderer = (XYBarRenderer) testDataPredictionsDistributionPlot
					.getRenderer();
			testDataPredictionsDistributionRenderer.setSeriesPaint(0, ChartTools.CONFIDENCE_COLOR);
			testDataPredictionsDistributionRenderer.setBarPainter(new StandardXYBarPainter());
			testDataPredictionsDistributionRenderer.setDrawBarOutline(true);
			testDataPredictionsDistributionRenderer.setShadowVisible(false);
			Range domainRange = testDataPredictionsDistributionPlot.getDomainAxis().getRange();
			// This is the midpoint of the histogram's domain axis range, not a median computed
			// from the predictions. For an axis from 10 to 50 it is 30. It decides the initial
			// marker position and, later in done(), which side of the marker the label is placed
			// on.
			testDataPredictionsMedian = domainRange.getCentralValue();
			testDataPredictionsDistributionMarker = new ValueMarker(testDataPredictionsMedian);
			testDataPredictionsDistributionMarker.setPaint(ChartTools.HIGHLIGHT_COLOR);
			// The initial label shows the axis midpoint until the first prediction replaces it.
			testDataPredictionsDistributionMarker.setLabel(NumberTools.formatIntegerIfPossible(testDataPredictionsMedian));
			testDataPredictionsDistributionMarker.setStroke(new BasicStroke(2.0f));
			testDataPredictionsDistributionMarker.setLabelFont(ChartTools.CHART_FONT_BOLD);
			testDataPredictionsDistributionMarker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
			testDataPredictionsDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
			// The anchor and offset here must match the "predictedValue <
			// testDataPredictionsMedian" branch in done(). The initial marker sits exactly on the
			// midpoint, and updates use that branch's values to the left of it.
			testDataPredictionsDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
			testDataPredictionsDistributionPlot.addDomainMarker(testDataPredictionsDistributionMarker,
					Layer.FOREGROUND);
			testDataPredictionsDistributionChartPanel = ChartTools.createChartPanel(testDataPredictionsDistributionChart,
					Color.WHITE);
			testDataPredictionsDistributionChartPanel.setPreferredSize(new Dimension(250, 210));
			testDataPredictionsDistributionChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
			String distributionHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
					+ I18N.getGUILabel("model_explorer.simulator.distribution_of_predictions.label") + "</font>";
			ChartHeaderPanel testDataPredictionsDistributionHeaderPanel = new ChartHeaderPanel(distributionHeaderString,
					testDataPredictionsDistributionChartPanel);
			// The chart and its marker are built even when test results are hidden. They are just
			// not added to the layout, and done() still updates them.
			if (showTestDataResults) {
				c.weightx = 0.3;
				c.gridwidth = GridBagConstraints.REMAINDER;
				scrollableOutputPanel.add(testDataPredictionsDistributionHeaderPanel, c);
			}
		} else {
			JEditorPane noTestDataWarning = ChartTools.createWarningText(this,
					HTMLStringUtils.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.need_test_data.label")));
			// The warning card gets the same size and border as the chart it stands in for, so the
			// layout stays the same with or without test data.
			noTestDataWarning.setPreferredSize(new Dimension(250, 210));
			noTestDataWarning.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
			String distributionHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
					+ I18N.getGUILabel("model_explorer.simulator.distribution_of_predictions.label") + "</font>";
			ChartHeaderPanel noTestDataHeaderPanel = new ChartHeaderPanel(distributionHeaderString, noTestDataWarning);
			if (showTestDataResults) {
				c.weightx = 0.3;
				c.gridwidth = GridBagConstraints.REMAINDER;
				scrollableOutputPanel.add(noTestDataHeaderPanel, c);
			}
		}

	}

	/**
	 * Adds the local explanation chart.
	 * 
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param statistics
	 *            the statistics for the preparation data that we use to plot the simulation results
	 *            of the prepared data
	 * @param showTestDataResults
	 *            the flag controlling whether this output needs to be shown
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addLocalExplanationChart(Model predictionModel, PreparationStatistics statistics,
			boolean showTestDataResults, JPanel scrollableOutputPanel, GridBagConstraints c) {
		if (showTestDataResults) {
			c.weightx = 0.7;
			// This pairs with the accuracy overview in the same way as the prediction label pairs
			// with the distribution chart. The 500/250 preferred widths follow the 0.7/0.3 split.
			c.gridwidth = GridBagConstraints.RELATIVE;
		} else {
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
		}
		JPanel localExplanationChartPanel = new JPanel();
		localExplanationChartPanel.setBackground(Color.WHITE);
		localExplanationChartPanel.setLayout(new BoxLayout(localExplanationChartPanel, BoxLayout.Y_AXIS));
		localExplanationChart = new LocalExplanationChart(predictionModel, statistics);
		localExplanationChartPanel.add(localExplanationChart);
		LocalExplanationChartLegend localExplanationChartLegend = new LocalExplanationChartLegend();
		localExplanationChartPanel.add(localExplanationChartLegend);
		localExplanationChartPanel.add(Box.createVerticalGlue());
		localExplanationChartPanel.setPreferredSize(new Dimension(500, 290));
		localExplanationChartPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 30));
		String localExplanationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
				+ I18N.getGUILabel("model_explorer.simulator.important_factors_prediction.label") + "</font>";
		ChartHeaderPanel localExplanationHeaderPanel = new ChartHeaderPanel(localExplanationHeaderString,
				localExplanationChartPanel);
		scrollableOutputPanel.add(localExplanationHeaderPanel, c);

	}

	/**
	 * Adds the accuracy overview panel.
	 * 
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param testData
	 *            the test data in case it comes as an input, otherwise null. It is needed
	 *            for building the distribution of predictions chart, as well as for showing the
	 *            overall model accuracy
	 * @param showTestDataResults
	 *            the flag controlling whether this output needs to be shown
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addAccuracyOverview(Model predictionModel, final ExampleSet testData, boolean showTestDataResults,
			JPanel scrollableOutputPanel, GridBagConstraints c) {
		// The performance panel is created even without test data or when test results are hidden.
		// generateNarrative always reads RMSE and relative error from it.
		performancePanel = new PerformancePanel(testData, predictionModel);
		performancePanel.setPreferredSize(new Dimension(250, 290));
		performancePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 30, 0));
		String accuracyHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
				+ I18N.getGUILabel("model_explorer.simulator.accuracy.label") + "</font>";
		ChartHeaderPanel performanceHeaderPanel = new ChartHeaderPanel(accuracyHeaderString, performancePanel);
		if (showTestDataResults) {
			c.weightx = 0.3;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(performanceHeaderPanel, c);
		}
	}

	/**
	 * Adds the interpretation text.
	 * 
	 * @param showInterpretation
	 *            the flag controlling whether this output needs to be shown
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addInterpretationText(boolean showInterpretation, JPanel scrollableOutputPanel, GridBagConstraints c) {
		String initialText = HTMLStringUtils
				.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.empty_text.label"));
		narrativeOutputPane = new JEditorPane(new ExtendedHTMLEditorKit().getContentType(), initialText);
		narrativeOutputPane.setText(initialText);
		narrativeOutputPane.setEditable(false);
		narrativeOutputPane.setBackground(getBackground());
		narrativeOutputPane.setContentType("text/html");
		narrativeOutputPane.setPreferredSize(new Dimension(600, 80));
		narrativeOutputPane.setBorder(null);

		// important, we need to apply style to the HTMLDocument (done by default), not the previous
		// html editor kit, otherwise it will have no effect...
		String bodyRule = "body { font-family: " + ChartTools.CHART_FONT.getFamily() + "; " + "font-size: "
				+ ChartTools.CHART_FONT.getSize() + "pt; }";
		((HTMLDocument) narrativeOutputPane.getDocument()).getStyleSheet().addRule(bodyRule);
		// The style rule above must be added after the content type is set to HTML, since it works
		// on the document's style sheet.
		String interpretationHeaderString = "<font color='" + HEADER_COLOR_HEX + "'>"
				+ I18N.getGUILabel("model_explorer.simulator.interpretation.label") + "</font>";
		ChartHeaderPanel interpretationHeaderPanel = new ChartHeaderPanel(interpretationHeaderString,
				narrativeOutputPane);
		// The pane is created whether or not it is shown, because done() always writes the
		// narrative into it.
		if (showInterpretation) {
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			scrollableOutputPanel.add(interpretationHeaderPanel, c);
		}
	}

	/**
	 * Adds the error label.
	 * 
	 * @param scrollableOutputPanel
	 *            the panel where we add this GUI component
	 * @param c
	 *            the layout grid for this component
	 */
	private void addErrorLabel(JPanel scrollableOutputPanel, GridBagConstraints c) {
		errorHeader = new JLabel();
		errorHeader.setForeground(ChartTools.WARNING_COLOR);
		errorHeader.setBackground(Color.WHITE);
		errorHeader.setFont(errorHeader.getFont().deriveFont(Font.BOLD));
		errorHeader.setText("");
		// A height of 1 px keeps the empty error row almost invisible. setErrorMessage restores
		// exactly this size when the message is cleared.
		errorHeader.setSize(new Dimension(650, 1));
		errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The error row has no insets and takes a full row. The caller then resets insets to 10
		// for every following card.
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollableOutputPanel.add(errorHeader, c);
	}

	/**
	 * Invoke this method whenever the prediction input settings have changed, in real time.
	 * 
	 * @param predictionData
	 *            the prediction data with values entered by the user in the input settings panel
	 * @param testData
	 *            the test data in case it comes as an input, otherwise null. It is needed
	 *            for building the distribution of predictions chart, as well as for showing the
	 *            overall model accuracy
	 * @param predictionModel
	 *            the Model object can already be trained at this point, so the operator GUI
	 *            (particularly the Predict button) can use it in real time
	 * @param updateLocalExplanations
	 *            the flag indicates whether the local explanations in this results panel need to
	 *            be updated
	 */
	@Override
	public void updateInputSettings(final ExampleSet predictionData, final ExampleSet testData, final Model predictionModel,
			boolean updateLocalExplanations) {

		// apply the prediction model to the input data in the background
		MultiSwingWorker<PredictionResultsRegression, Void> modelApplicationWorker = new MultiSwingWorker<PredictionResultsRegression, Void>() {

			// This runs off the caller's thread and returns a result bundle. Swing components are
			// only touched in done().
			@Override
			protected PredictionResultsRegression doInBackground() {
				ExampleSet predictionResultData = null;
				try {
					predictionResultData = predictionModel.apply(predictionData);
				} catch (OperatorException e) {
					setErrorMessage(I18N.getGUILabel("model_explorer.simulator.problem_predictions_settings.label",
							e.getMessage()));
				}

				// as long as there are no exceptions, we update the panel
				if (predictionResultData != null) {
					// Only the first example is read, so predictionData must hold at least one
					// row. Any further rows are ignored.
					double predictedValue = predictionResultData.getExample(0)
							.getValue(predictionResultData.getAttributes().getPredictedLabel());

					// When local explanations are not updated, an empty list is passed on. The bar
					// data is then built from no weights, and generateNarrative skips the
					// top-factor sentence.
					List<KeyAndValue> sortedWeights = new LinkedList<KeyAndValue>();
					if (updateLocalExplanations) {
						sortedWeights = localExplanationChart.calculateSortedLocalWeights(predictionResultData, null);
					}
					CategoryDataset localExplanationsBarData = localExplanationChart
							.createLocalExplanationBarData(sortedWeights);

					return new PredictionResultsRegression(predictedValue,
							localExplanationsBarData, sortedWeights);
				}
				// Returning null makes done() exit early, so a failed model application leaves the
				// previous prediction, chart and narrative on screen.
				return null;
			}

			@Override
			public void done() {
				PredictionResultsRegression predictionResults = null;
				try {
					predictionResults = get();
				} catch (InterruptedException e) {
					// cleans up internal interrupt status of this thread
					Thread.currentThread().interrupt();
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				} catch (ExecutionException e) {
					LogService.getRoot().log(Level.SEVERE, "Cannot get the prediction data in model simulator.", e);
				}
				// A null result means the model could not be applied or the worker failed. Nothing
				// is updated in that case.
				if (predictionResults == null) {
					return;
				}
				setErrorMessage(testDataErrorMessage);
				double predictedValue = predictionResults.getPredictedValue();
				predictionPanelRegression.updatePrediction(predictedValue);

				// the distribution chart only exists if the model could be applied to the test data
				if (testData != null && testDataPredictionsDistributionChartPanel != null) {
					// show a warning if predicted value larger/lower than the test prediction axis
					// bounds
					Range domainRange = testDataPredictionsDistributionChartPanel.getChart().getXYPlot().getDomainAxis()
							.getRange();
					// A prediction outside the test-prediction axis is pinned to the nearest bound
					// and drawn in the warning color, so the marker never leaves the visible plot.
					// For an axis from 0 to 100, a prediction of 130 sits at 100 in warning color.
					if (predictedValue < domainRange.getLowerBound()) {
						testDataPredictionsDistributionMarker.setValue(domainRange.getLowerBound());
						testDataPredictionsDistributionMarker.setPaint(ChartTools.WARNING_COLOR);
						testDataPredictionsDistributionMarker.setLabelPaint(ChartTools.WARNING_COLOR);
					} else if (predictedValue > domainRange.getUpperBound()) {
						testDataPredictionsDistributionMarker.setValue(domainRange.getUpperBound());
						testDataPredictionsDistributionMarker.setPaint(ChartTools.WARNING_COLOR);
						testDataPredictionsDistributionMarker.setLabelPaint(ChartTools.WARNING_COLOR);
					} else {
						testDataPredictionsDistributionMarker.setValue(predictedValue);
						testDataPredictionsDistributionMarker.setPaint(ChartTools.HIGHLIGHT_COLOR);
						testDataPredictionsDistributionMarker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
					}
					// The label always shows the real predicted value, even when the marker itself
					// was pinned to an axis bound above.
					testDataPredictionsDistributionMarker.setLabel(NumberTools.formatIntegerIfPossible(predictedValue));
					// The label goes to the right of the marker when the prediction lies left of
					// the axis midpoint, and to the left otherwise, so it points toward the wider
					// part of the plot. The 90 pt top offset and the ±8 pt horizontal offset
					// mirror each other and must stay in step with the initial settings further
					// up.
					if (predictedValue < testDataPredictionsMedian) {
						testDataPredictionsDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
						testDataPredictionsDistributionMarker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
					} else {
						testDataPredictionsDistributionMarker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
						testDataPredictionsDistributionMarker.setLabelOffset(new RectangleInsets(90, 8, 0, 0));
					}
					testDataPredictionsDistributionChartPanel.repaint();
				}

				if (updateLocalExplanations) {
					localExplanationChart.updateLocalExplanationBarData(predictionResults.getLocalExplanationsBarData());
				}
				// The prediction data passed to the performance panel is always null here.
				performancePanel.updatePredictionData(null);
				String narrative = generateNarrative(predictedValue, predictionResults.getSortedLocalExplanationWeights());
				narrativeOutputPane.setText(narrative);

				// scroll back to the top
				outputScrollPane.getVerticalScrollBar().setValue(0);
				outputScrollPane.getHorizontalScrollBar().setValue(0);
			}

		};
		// This returns at once. Every call starts a new worker, and results are applied when that
		// worker's done() runs.
		modelApplicationWorker.execute();
	}

	/**
	 * Generates the narrative for this simulator run.
	 * 
	 * @param prediction
	 *            the predicted values
	 * @param sortedWeights
	 *            the sorted local explanation weights
	 * @return the narrative as an HTML String
	 */
	private String generateNarrative(double prediction, List<KeyAndValue> sortedWeights) {
		String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		String predictionString = "<b><font color='" + highlightColorHex + "'>"
				+ NumberTools.formatIntegerIfPossible(prediction) + "</font></b>";
		StringBuilder result = new StringBuilder();
		result.append("<html><p>").append(I18N.getGUILabel("model_explorer.simulator.select_inputs.label"))
				.append("  ");
		result.append(I18N.getGUILabel("model_explorer.simulator.the_prediction.label", predictionString)).append("  ");
		// Either a null or an empty list means no factor sentence at all.
		if (sortedWeights != null && !sortedWeights.isEmpty()) {
			KeyAndValue topKV = sortedWeights.get(0);
			// Only the first entry of the sorted weights is used. A negative weight selects the
			// sentence that the value does not support the prediction, while zero or a positive
			// weight selects the biggest-factor sentence.
			if (topKV.getValue() < 0) {
				result.append(I18N.getGUILabel("model_explorer.simulator.value_not_support.label",
						HTMLStringUtils.bold(topKV.getKey()))).append("  ");
			} else {
				result.append(I18N.getGUILabel("model_explorer.simulator.biggest_for_decision.label",
						HTMLStringUtils.bold(topKV.getKey()))).append("  ");
			}
		}
		double rmse = performancePanel.getRMSE();
		// A NaN metric means no value is available, and the matching sentence is left out.
		// Relative error is formatted as a percent, while RMSE is formatted as a plain number.
		if (!Double.isNaN(rmse)) {
			result.append(I18N.getGUILabel("model_explorer.simulator.rmse.label",
					NumberTools.formatIntegerIfPossible(rmse))).append("  ");
		}
		double relativeError = performancePanel.getRelativeError();
		if (!Double.isNaN(relativeError)) {
			result.append(I18N.getGUILabel("model_explorer.simulator.relative_error_is.label",
					NumberTools.formatPercent(relativeError))).append("  ");
		}
		result.append("</p></html>");
		return result.toString();
	}

	/**
	 * Displays an error message, in case one is present, on the top of the output panel. If the
	 * input is null or empty, the error message is cleared from the label, and the errorLabel is
	 * set to empty values.
	 * 
	 * @param message
	 *            the new error message to show, or null if nothing should be shown
	 */
	private void setErrorMessage(String message) {
		// A null or empty message returns the label to its collapsed, transparent state. Any other
		// text makes it 20 px high and opaque, so the light red background only shows while an
		// error is set.
		if (message == null || message.isEmpty()) {
			// hide the error label
			errorHeader.setText("");
			errorHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			errorHeader.setSize(new Dimension(650, 1));
			errorHeader.setBackground(getBackground());
			errorHeader.setOpaque(false);
			repaint();
		} else {
			// show label with the error message
			errorHeader.setText(message);
			errorHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			errorHeader.setSize(new Dimension(650, 20));
			errorHeader.setBackground(new Color(255, 220, 220));
			errorHeader.setOpaque(true);
			repaint();
		}
	}

}
