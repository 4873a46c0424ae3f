/*
 * Builds the results panel for a feature engineering run: an optional banner with the counts of
 * evaluated feature sets and generated features, a scatter plot of the Pareto front plotting error
 * (or cluster quality when unsupervised) against complexity, a help text, a legend, and a table of
 * one set's features. initGUI adds these parts in row order and then fills the plot through
 * createPopulationPlot. createPopulationPlot records in plottedParetoIndices the Pareto front
 * position of each plotted point. The renderer's markers and the click listener both go through
 * that list, because skipped sets make series positions differ from front positions. Clicking a
 * point swaps the table model to that point's feature set.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetTableModel;
import com.solrevex.extension.modelsimulator.operator.feature_engineering.optimization.PopulationPlotDotRenderer;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Container for the results page when doing feature engineering.
 *
 */
class FeatureEngineeringResultsViewer extends JPanel {

	private static final long serialVersionUID = -7248832413808481231L;

	/**
	 * Helper class to paint the {@link Icon} on top of the labels.
	 */
	private static class LegendIcon implements Icon {

		/**
		 * The shape is drawn in its own coordinates, and paintIcon moves it into the icon box, so
		 * it may be defined around any origin.
		 */
		private Shape shape;
		private Color color;

		/**
		 * Creates a new Icon.
		 */
		LegendIcon(final Shape shape, final Color color) {
			this.shape = shape;
			this.color = color;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			// A copy of the Graphics keeps the rendering hints and translation local to this icon,
			// leaving the caller's context unchanged.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHints(ChartTools.RENDERING_HINTS);
			// First moves the shape's bounding box to the origin, then shifts it by half the free
			// space on each axis; e.g. bounds at x = -3 with width 6 give 3 + (24 - 6) / 2 = 12,
			// so the shape spans 9 to 15 horizontally.
			g2.translate(-shape.getBounds2D().getX() + (getIconWidth() - shape.getBounds2D().getWidth()) / 2,
					-shape.getBounds2D().getY() + (getIconHeight() - shape.getBounds2D().getHeight()) / 2);
			g2.setColor(color);
			g2.fill(shape);
			// The outline is drawn after the fill so the border lies on top of the fill.
			g2.setColor(ChartTools.NEUTRAL_COLOR);
			g2.draw(shape);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getIconWidth() {
			// The centering in paintIcon depends on this fixed 24 by 24 size.
			return 24;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getIconHeight() {
			return 24;
		}
	};

	/**
	 * Shared by both banner counts; with grouping on, 12345 is shown as 12,345 in a locale that
	 * groups by comma.
	 */
	private static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance();
	static {
		INTEGER_FORMAT.setGroupingUsed(true);
	}

	/**
	 * Both help texts are resolved once, when the class loads, and wrapped in html so the editor
	 * pane renders them; the unsupervised flag picks which one is shown.
	 */
	private static final String SUPERVISED_HELP_TEXT = HTMLStringUtils.encloseInHtml(
			I18N.getGUILabel("model_explorer.feature_engineering.supervised_help.label"));

	private static final String UNSUPERVISED_HELP_TEXT = HTMLStringUtils.encloseInHtml(
			I18N.getGUILabel("model_explorer.feature_engineering.unsupervised_help.label"));

	/**
	 * The x axis of the population plot, kept so createPopulationPlot can set its number format
	 * once the plotted points are known.
	 */
	private NumberAxis domainAxis;

	/**
	 * Holds exactly one series, which is why series index 0 is used when points are added.
	 */
	private XYSeriesCollection populationDataCollection = new XYSeriesCollection();

	/** Pareto front position of each plotted series item, in series order. */
	private final List<Integer> plottedParetoIndices = new ArrayList<>();

	/**
	 * Starts with the result's feature set; its model is replaced on each click on a plotted
	 * point.
	 */
	private ExtendedJTable featureTable;

	/**
	 * Create the container
	 * 
	 * @param featureEngineeringResult
	 * @param featureEngineeringParetoFront
	 * @param numberOfFeatureSets
	 * @param numberOfGeneratedFeatures
	 * @param unsupervised
	 */
	FeatureEngineeringResultsViewer(FeatureSetIOObject featureEngineeringResult,
			IOObjectCollection featureEngineeringParetoFront, int numberOfFeatureSets, int numberOfGeneratedFeatures,
			boolean unsupervised) {
		initGUI(featureEngineeringResult, featureEngineeringParetoFront, numberOfFeatureSets, numberOfGeneratedFeatures,
				unsupervised);
	}

	/**
	 * Adds components in row order with one shared GridBagConstraints, so each add must reset
	 * every field that differs from the previous component, since leftover values such as insets
	 * carry over.
	 */
	private void initGUI(FeatureSetIOObject featureEngineeringResult, IOObjectCollection featureEngineeringParetoFront,
			int numberOfFeatureSets, int numberOfGeneratedFeatures, boolean unsupervised) {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);

		// number of evaluated/generated features
		if (numberOfFeatureSets > 0) {

			// The banner appears only when at least one set was evaluated; the generated count is
			// nested inside, so it never shows on its own.
			JPanel numberOfFeatureSetsPanel = new JPanel();
			numberOfFeatureSetsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			numberOfFeatureSetsPanel.setBackground(Color.WHITE);

			JLabel numberOfFeatureSetsText = new JLabel(
					I18N.getGUILabel("model_explorer.feature_engineering.number_evaluated.label") + " ");
			numberOfFeatureSetsText.setFont(numberOfFeatureSetsText.getFont().deriveFont(Font.BOLD, 18.0f));
			numberOfFeatureSetsText.setForeground(ChartTools.NEUTRAL2_COLOR);
			numberOfFeatureSetsPanel.add(numberOfFeatureSetsText);
			JLabel numberOfFeatureSetsLabel = new JLabel(INTEGER_FORMAT.format(numberOfFeatureSets));
			numberOfFeatureSetsLabel.setFont(numberOfFeatureSetsLabel.getFont().deriveFont(Font.BOLD, 18.0f));
			numberOfFeatureSetsLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
			numberOfFeatureSetsPanel.add(numberOfFeatureSetsLabel);

			if (numberOfGeneratedFeatures > 0) {

				// Separates the evaluated count pair from the generated count pair.
				numberOfFeatureSetsPanel.add(Box.createHorizontalStrut(20));

				JLabel numberOfGeneratedFeaturesText = new JLabel(
						I18N.getGUILabel("model_explorer.feature_engineering.number_generated.label") + " ");
				numberOfGeneratedFeaturesText.setFont(numberOfFeatureSetsText.getFont().deriveFont(Font.BOLD, 18.0f));
				numberOfGeneratedFeaturesText.setForeground(ChartTools.NEUTRAL2_COLOR);
				numberOfFeatureSetsPanel.add(numberOfGeneratedFeaturesText);
				JLabel numberOfGeneratedFeaturesLabel = new JLabel(INTEGER_FORMAT.format(numberOfGeneratedFeatures));
				numberOfGeneratedFeaturesLabel
						.setFont(numberOfGeneratedFeaturesLabel.getFont().deriveFont(Font.BOLD, 18.0f));
				numberOfGeneratedFeaturesLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
				numberOfFeatureSetsPanel.add(numberOfGeneratedFeaturesLabel);

			}

			// Zero weighty keeps the banner at its preferred height, and REMAINDER ends the row so
			// the plot starts a new one.
			c.weighty = 0.0;
			c.weightx = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(numberOfFeatureSetsPanel, c);

		}

		// create population plots
		XYSeries populationSeries = new XYSeries(I18N.getGUILabel("model_explorer.feature_engineering.data.label"),
				false);
		// The series was created with autoSort false, so points keep insertion order and item
		// index i of a clicked point is position i in plottedParetoIndices; sorting would break
		// that mapping.
		populationDataCollection.addSeries(populationSeries);
		// The x axis is labeled error or cluster quality and the y axis complexity, matching
		// add(error, complexity) in createPopulationPlot; the chart legend is off because a
		// separate legend panel is built below, and tooltips are on.
		JFreeChart populationChart = ChartFactory.createScatterPlot(null,
				unsupervised ? I18N.getGUILabel("model_explorer.feature_engineering.cluster_quality.label")
						: I18N.getGUILabel("model_explorer.feature_engineering.error.label"),
				"Complexity", populationDataCollection, PlotOrientation.VERTICAL, false, true, false);
		ChartTools.setDefaultChartFonts(populationChart);
		// A null chart background lets the panel's white show around the plot area.
		populationChart.setBackgroundPaint(null);
		XYPlot populationPlot = (XYPlot) populationChart.getPlot();
		populationPlot.setBackgroundPaint(Color.WHITE);
		populationPlot.getDomainAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);
		populationPlot.getRangeAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);
		populationPlot.setDomainGridlinesVisible(true);
		populationPlot.setDomainGridlinePaint(ChartTools.NEUTRAL_LIGHT_COLOR);
		populationPlot.setRangeGridlinesVisible(true);
		populationPlot.setRangeGridlinePaint(ChartTools.NEUTRAL_LIGHT_COLOR);
		domainAxis = (NumberAxis) populationPlot.getDomainAxis();
		final PopulationPlotDotRenderer renderer = new PopulationPlotDotRenderer();
		// Both indices are Pareto front positions and stay -1 when no element matches; if several
		// elements match, the loop keeps the last.
		int bestIndex = -1;
		int originalIndex = -1;
		for (int i = 0; i < featureEngineeringParetoFront.size(); i++) {
			final FeatureSetIOObject featureSetIOObject = (FeatureSetIOObject) featureEngineeringParetoFront
					.getElement(i, false);
			// The set in use is found by equality of feature sets with the result, not by object
			// identity.
			if (featureSetIOObject.getFeatureSet().equals(featureEngineeringResult.getFeatureSet())) {
				bestIndex = i;
			}
			if (featureSetIOObject.isOriginal()) {
				originalIndex = i;
			}

		}
		populationPlot.setRenderer(renderer);
		ChartPanel populationChartPanel = ChartTools.createChartPanel(populationChart, getBackground(), false, true);
		// RELATIVE makes the plot the next-to-last cell, so the help text added with REMAINDER
		// joins the same row; their equal weightx of 0.5 splits the width evenly.
		c.insets = new Insets(5, 5, 0, 5);
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridwidth = GridBagConstraints.RELATIVE;
		add(new ChartHeaderPanel(I18N.getGUILabel("model_explorer.feature_engineering.tradeoffs.label"),
				populationChartPanel), c);

		// add the click listener to the population plot
		populationChartPanel.addChartMouseListener(new ChartMouseListener() {

			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
				// not needed
			}

			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				// Clicks on axes or empty plot area yield entities that are not XYItemEntity and
				// are ignored.
				ChartEntity entity = event.getEntity();
				if (entity instanceof XYItemEntity) {
					XYItemEntity xyEntity = (XYItemEntity) entity;
					// The item index is a position in the single series; plottedParetoIndices maps
					// it to the Pareto front position before the lookup.
					int itemIndex = xyEntity.getItem();
					FeatureSetIOObject selected = (FeatureSetIOObject) featureEngineeringParetoFront
							.getElement(plottedParetoIndices.get(itemIndex), false);
					updateFeatureSetTable(selected);
					// The renderer's selection uses series positions, the same index space as
					// setBestIndex and setOriginalIndex below.
					renderer.setSelectedIndex(itemIndex);
				}
			}
		});

		// add description label
		JEditorPane paretoHelpText = new ExtendedHTMLJEditorPane("text/html", "<html></html>");
		paretoHelpText.setFont(FontTools.getFont(Font.SANS_SERIF, Font.PLAIN, 12));
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		// The stylesheet is updated before the kit is installed, so the help text is rendered with
		// those styles.
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		paretoHelpText.setEditorKit(hed);
		paretoHelpText.setBackground(Color.WHITE);
		paretoHelpText.setContentType("text/html");
		if (unsupervised) {
			paretoHelpText.setText(UNSUPERVISED_HELP_TEXT);
		} else {
			paretoHelpText.setText(SUPERVISED_HELP_TEXT);
		}

		final ExtendedJScrollPane paretoDescriptionPane = new ExtendedJScrollPane(paretoHelpText);
		paretoDescriptionPane.setBackground(Color.WHITE);
		paretoDescriptionPane.getViewport().setBackground(Color.WHITE);
		paretoDescriptionPane.setBorder(null);

		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(new ChartHeaderPanel(I18N.getGUILabel("model_explorer.feature_engineering.description.label"),
				paretoDescriptionPane), c);

		// add population legend label
		JPanel legendPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		legendPanel.setBackground(Color.WHITE);
		legendPanel.add(Box.createHorizontalStrut(8));
		// The legend icons reuse the renderer's public shape and color constants, so changing a
		// marker there also changes its legend entry.
		JLabel bestDotLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_engineering.used_set.label"),
				new LegendIcon(PopulationPlotDotRenderer.BEST_SHAPE, PopulationPlotDotRenderer.DOT_COLOR),
				SwingConstants.LEFT);
		legendPanel.add(bestDotLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		JLabel remainingDotLabel = new JLabel(
				I18N.getGUILabel("model_explorer.feature_engineering.optimal_tradeoffs.label"),
				new LegendIcon(PopulationPlotDotRenderer.SHAPE, PopulationPlotDotRenderer.DOT_COLOR),
				SwingConstants.LEFT);
		legendPanel.add(remainingDotLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		JLabel originalDotLabel = new JLabel(I18N.getGUILabel("model_explorer.feature_engineering.original_set.label"),
				new LegendIcon(PopulationPlotDotRenderer.ORIGINAL_SHAPE, PopulationPlotDotRenderer.ORIGINAL_DOT_COLOR),
				SwingConstants.LEFT);
		legendPanel.add(originalDotLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		JLabel selectedDotLabel = new JLabel(
				I18N.getGUILabel("model_explorer.feature_engineering.shown_below.label"),
				new LegendIcon(PopulationPlotDotRenderer.SHAPE, PopulationPlotDotRenderer.SELECTED_DOT_COLOR),
				SwingConstants.LEFT);
		legendPanel.add(selectedDotLabel);
		legendPanel.add(Box.createHorizontalGlue());

		c.weightx = 1.0;
		c.weighty = 0.0;
		// The bottom inset of 15 separates the legend from the table section below.
		c.insets = new Insets(0, 5, 15, 5);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(legendPanel, c);

		// show population
		featureTable = new ExtendedJTable(new FeatureSetTableModel(featureEngineeringResult.getFeatureSet()), true,
				false, true);
		featureTable.setBackground(Color.WHITE);
		featureTable.setRowHighlighting(true);
		// Rows are 32 pixels high.
		featureTable.setRowHeight(32);
		final ExtendedJScrollPane featurePane = new ExtendedJScrollPane(featureTable);
		featurePane.setBackground(Color.WHITE);
		featurePane.getViewport().setBackground(Color.WHITE);
		featurePane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		c.weightx = 1.0;
		c.weighty = 0.5;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The top inset of 25 sets the table section apart from the legend.
		c.insets = new Insets(25, 5, 0, 5);
		add(new ChartHeaderPanel(I18N.getGUILabel("model_explorer.feature_engineering.currently_selected.label"),
				featurePane), c);

		// Runs after the layout because it needs domainAxis. The series is already part of the chart's
		// dataset, so the points added here show up in the existing chart.
		createPopulationPlot(featureEngineeringParetoFront);
		// indexOf converts a front position to a series position; it returns -1 when the set was
		// filtered out or bestIndex is -1, since the list holds only non-negative positions.
		renderer.setBestIndex(plottedParetoIndices.indexOf(bestIndex));
		// The first selection is the set in use, which matches the table built above from
		// featureEngineeringResult.
		renderer.setSelectedIndex(plottedParetoIndices.indexOf(bestIndex));
		// The original set gets -1 here when createPopulationPlot skipped it or the front holds no
		// original set.
		renderer.setOriginalIndex(plottedParetoIndices.indexOf(originalIndex));

	}

	/**
	 * Builds a fresh model from the given set; the caller updates the renderer's selection
	 * separately.
	 */
	private void updateFeatureSetTable(FeatureSetIOObject featureSetIOObject) {
		featureTable.setModel(new FeatureSetTableModel(featureSetIOObject.getFeatureSet()));
	}

	/**
	 * Plots only front elements whose total complexity is at least 1 and whose last known fitness
	 * is finite, appending each one's front position to plottedParetoIndices in the same order as
	 * the series points.
	 */
	private void createPopulationPlot(IOObjectCollection featureEngineeringParetoFront) {

		// Starts true and is combined with each plotted set's flag, so the percent format is used
		// only if every plotted set reports percent; with no plotted sets it stays true.
		boolean isPercent = true;

		// iterate over feature sets
		for (int i = 0; i < featureEngineeringParetoFront.size(); i++) {
			FeatureSetIOObject ind = (FeatureSetIOObject) featureEngineeringParetoFront.getElement(i, false);
			int complexity = ind.getFeatureSet().getTotalComplexity();

			if (complexity >= 1) {

				double error = ind.getLastKnownFitness();

				if (!Double.isInfinite(error)) {
					isPercent &= ind.isPercent();
					// Error goes on the x axis and complexity on the y axis.
					populationDataCollection.getSeries(0).add(error, complexity);
					// Recorded right after the add so the list stays aligned with the series
					// items; e.g. if front element 0 is skipped, series item 0 maps to front
					// position 1.
					plottedParetoIndices.add(i);
				}
			}
		}

		if (isPercent) {
			NumberFormat percentFormat = NumberFormat.getPercentInstance();
			// A percent instance scales by 100, so with two fraction digits 0.1234 is shown as
			// 12.34%.
			percentFormat.setMinimumFractionDigits(2);
			percentFormat.setMaximumFractionDigits(2);
			domainAxis.setNumberFormatOverride(percentFormat);
		} else {
			// Mixed or non-percent fitness values get a plain number format for the default
			// locale.
			domainAxis.setNumberFormatOverride(NumberFormat.getNumberInstance());
		}

	}

}
