/*
 * Shows attribute weights from a run's results as a bar chart above a table, stacked in one white
 * panel. The weights example set is read through its Attribute and Weight columns, and each row
 * becomes a name and value pair. The pairs are sorted once, and that sorted list feeds both the
 * chart dataset, which is capped at MAX_WEIGHTS entries, and the table model. The chart is built
 * empty and styled first. It receives its data only after the label rotation has been chosen from
 * the total label length. The panel is added under the weights key constant, and a missing example
 * set is passed to the panel's error handling and logged.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.ui.TextAnchor;

/**
 * Handles attribute weight results.
 * A bar chart is added to the wizard results panel as well as a {@link com.solrevex.gui.tools.ExtendedJTable}
 * listing all weights.
 */
public class AnalyticsProcessResultHandlerWeights extends AnalyticsProcessResultHandler {

    /**
     * Limits the maximum number of weights that are considered for the chart.
     */
    private static final int MAX_WEIGHTS = 10;

    /**
     * Preferred chart size in pixels; the scroll pane around the chart lets it scroll when less
     * room is available.
     */
    private static final int CHART_WIDTH = 900;
    private static final int CHART_HEIGHT = 300;
    /**
     * Total character count of all bar labels above which the labels are rotated by 45 degrees.
     */
    private static final int NUMBER_OF_CHARACTERS_WITHOUT_ROTATION = 120;

    /**
     * Column names looked up in the weights example set for each weight's name and value.
     */
    static final String ATTRIBUTE_NAME = "Attribute";
    static final String WEIGHT_NAME = "Weight";

    @Override
    protected void handleProcessResults(AnalyticsProcess owner, IOContainer results) {
        try {
            ExampleSet weights = results.get(ExampleSet.class);

            // The GridBagLayout holds two rows: the chart scroll pane, then the table scroll pane.
            JPanel weightsComponent = new JPanel(new GridBagLayout());
            weightsComponent.setBorder(BorderFactory.createEmptyBorder(10, 16, 16, 16));
            weightsComponent.setBackground(Color.WHITE);

            // One constraints object is reused for both children; GridBagLayout copies constraints
            // when a component is added, so later changes affect only the table.
            GridBagConstraints weightsC = new GridBagConstraints();
            weightsC.fill = GridBagConstraints.BOTH;
            weightsC.weightx = 0;
            weightsC.weighty = 1.0;
            weightsC.anchor = GridBagConstraints.CENTER;
            weightsC.insets = new Insets(0, 0, 0, 0);

            // Created with no title, axis labels or dataset, and without a legend, tooltips or
            // URLs; the dataset is set near the end.
            JFreeChart weightsChart = ChartFactory.createBarChart(null, null, null, null, PlotOrientation.VERTICAL,
                    false, false, false);

            ChartTools.setDefaultChartFonts(weightsChart);
            weightsChart.setBackgroundPaint(null);

            CategoryPlot weightsPlot = (CategoryPlot) weightsChart.getPlot();
            weightsPlot.setRangeGridlinesVisible(false);
            weightsPlot.setDomainGridlinesVisible(false);
            weightsPlot.setOutlineVisible(false);
            weightsPlot.setRangeZeroBaselineVisible(false);
            weightsPlot.setDomainGridlinesVisible(false);
            weightsPlot.setBackgroundPaint(Color.WHITE);

            BarRenderer weightsRenderer = (BarRenderer) weightsPlot.getRenderer();
            weightsRenderer.setBarPainter(new StandardBarPainter());
            weightsRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
            weightsRenderer.setDrawBarOutline(true);
            weightsRenderer.setShadowVisible(false);
            // The {2} pattern labels each bar with its value, formatted with the default locale's
            // number format.
            weightsRenderer.setDefaultItemLabelGenerator(
                    new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
            weightsRenderer.setDefaultItemLabelsVisible(true);
            // Labels of positive values sit inside the bar at its top, in bold white; only the
            // positive label position is set here.
            ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
            weightsRenderer.setDefaultPositiveItemLabelPosition(position);
            weightsRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
            weightsRenderer.setDefaultItemLabelPaint(Color.WHITE);
            weightsPlot.setRenderer(weightsRenderer);

            ChartPanel weightsChartPanel = ChartTools.createChartPanel(weightsChart);
            weightsChartPanel.setPreferredSize(new Dimension(CHART_WIDTH, CHART_HEIGHT));
            // FlowLayout keeps the chart at its preferred 900 by 300 size and aligned left,
            // instead of stretching it.
            JPanel weightsChartFlowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            weightsChartFlowPanel.setBackground(Color.WHITE);

            weightsChartFlowPanel.add(weightsChartPanel);

            // REMAINDER ends the row, so the table added later goes below the chart.
            weightsC.weighty = 1;
            weightsC.gridwidth = GridBagConstraints.REMAINDER;

            ExtendedJScrollPane weightsChartPane = new ExtendedJScrollPane(weightsChartFlowPanel);
            weightsChartPane.setBackground(Color.WHITE);
            weightsChartPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));

            // The chart pane is added with weightx 0 and weighty 1.
            weightsComponent.add(weightsChartPane, weightsC);

            List<KeyAndValue> weightValues = new ArrayList<>();

            Attribute nameAttribute = weights.getAttributes().get(ATTRIBUTE_NAME);
            Attribute weightAttribute = weights.getAttributes().get(WEIGHT_NAME);

            // Each example yields one pair: the name as text and the weight as a double.
            for (Example example : weights) {
                String name = example.getValueAsString(nameAttribute);
                double weight = example.getValue(weightAttribute);

                weightValues.add(new KeyAndValue(name, weight, false, true));
            }

            // Sorted by KeyAndValue's natural ordering; both the chart and the table use this
            // order.
            Collections.sort(weightValues);

            // Only this call receives the MAX_WEIGHTS limit; the table model below gets the whole
            // list.
            CategoryDataset barData = ChartTools.createDoubleBarDataset(weightValues, MAX_WEIGHTS);

            // Sums the lengths of the chart's category labels. Ten labels of 13 characters total
            // 130, which exceeds 120, so they are drawn at 45 degrees. Ten labels of 12 characters
            // total exactly 120 and stay horizontal.
            int totalNumberOfCharacters = 0;
            for (Object key : barData.getColumnKeys()) {
                // The cast requires every column key of the dataset to be a String.
                String name = (String) key;
                totalNumberOfCharacters += name.length();
            }
            if (totalNumberOfCharacters > NUMBER_OF_CHARACTERS_WITHOUT_ROTATION) {
                CategoryAxis axis = weightsChart.getCategoryPlot().getDomainAxis();
                axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
            } else {
                CategoryAxis axis = weightsChart.getCategoryPlot().getDomainAxis();
                axis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
            }
            // The chart, created without data, gets its dataset only here.
            weightsChart.getCategoryPlot().setDataset(barData);

            ExtendedJTable weightsTable = new ExtendedJTable(true, false, true);
            // The model receives the full sorted list, not the capped dataset.
            weightsTable.setModel(new WeightsTableModel(weightValues));
            weightsTable.setBackground(Color.WHITE);
            weightsTable.setRowHighlighting(true);
            weightsTable.setRowHeight(32);

            ExtendedJScrollPane weightsTablePane = new ExtendedJScrollPane(weightsTable);
            weightsTablePane.setBackground(Color.WHITE);
            weightsTablePane.setBorder(null);

            for (Component c : weightsTable.getComponents()) c.setBackground(Color.WHITE);
            for (Component c : weightsTablePane.getComponents()) c.setBackground(Color.WHITE);

            // Both rows now have weighty 1, so spare height is split evenly between chart and
            // table; weightx 1 lets the table take spare width.
            weightsC.weighty = 1.0;
            weightsC.weightx = 1.0;
            weightsC.gridwidth = GridBagConstraints.REMAINDER;
            weightsComponent.add(weightsTablePane, weightsC);

            // The key is the weights node's name, with no owner-key prefix.
            getWizardResultsPanel().addResultComponent(weightsComponent, "Weights",
                    WizardResultsPanel.WEIGHTS, owner);

        } catch (MissingIOObjectException e) {
            // The panel handles the error first; the failure is then logged at SEVERE level.
            getWizardResultsPanel().handleProcessError(owner, e);
            LogService.getRoot().log(Level.SEVERE, "Expected result for auto model has not been delivered.", e);
        }
    }
}
