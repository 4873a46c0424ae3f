package com.solrevex.extension.modelsimulator.operator.lift;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.NumberTools;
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
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A chart that shows, for bins of the population sorted by descending confidence for the target
 * class, the percentage of cases in each bin that actually belong to the target class. On top of
 * the bar chart is a line that shows the cumulative share of all target class cases covered up to
 * each bin. This chart requires test data with a label and a "confidence(target class)" attribute.
 *
 */
class LiftChart extends JPanel {

    private static final long serialVersionUID = 3790956482016850481L;

    /**
     * The names of the various bars, that is, 10% for the first bin until to 100% for the last bin.
     */
    private final String[] BIN_NAMES = new String[] { "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%",
        "100%" };

    /**
     * Provides the data for the lift chart. The test data is sorted by descending confidence for the
     * target class and split into bins of equal size, the first bin containing the cases with the
     * highest confidence. For each bin the share of cases belonging to the target class is shown as
     * a bar, and the cumulative share of all target class cases covered up to this bin is shown as a
     * line.
     *
     * @param testData
     *            The test data with a label and a confidence attribute for the target class.
     * @param targetClass
     *            The target class is the key concept of the lift chart, as this class is the class
     *            for which we create the accuracy over the bins of confidence.
     */
    LiftChart(ExampleSet testData, String targetClass) {
        this.setBackground(Color.WHITE);
        this.setLayout(new BorderLayout());

        // predicted confidences for the target class
        Attribute confidenceAttribute = testData.getAttributes().get("confidence(" + targetClass + ")");

        // and the label with the actual class to compare the predicted class to
        Attribute labelAttribute = testData.getAttributes().getLabel();

        // add a small amount of random noise to the confidences to avoid few distinct confidences
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(true, 1977);

        // Counts the cases whose label equals the target class. The line dataset divides by this
        // count.
        int totalOfClass = 0;
        List<ConfidenceValue> confidences = new ArrayList<>(testData.size());
        for (Example example : testData) {
            double confidence = example.getValue(confidenceAttribute);
            // Noise of at most ±0.001 breaks ties between equal confidences, so that cases with
            // the same score spread across bins instead of keeping their input order. It can push
            // a value slightly below 0 or above 1, which the bin limits later clamp.
            confidence += randomGenerator.nextDoubleInRange(-0.001, 0.001);
            String trueClass = example.getValueAsString(labelAttribute);
            boolean correct = targetClass.equals(trueClass);
            if (correct) {
                totalOfClass++;
            }
            confidences.add(new ConfidenceValue(confidence, correct));
        }

        // sort the data by descending confidence.
        Collections.sort(confidences);

        // the chart itself. We first add the dataset and renderer for the line, i.e. the
        // cumulative true positive coverage
        JFreeChart chart = ChartFactory.createBarChart(null, null, null, null, PlotOrientation.VERTICAL, true, true,
                false);
        ChartTools.setDefaultChartFonts(chart);
        chart.setBackgroundPaint(null);
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        CategoryItemRenderer lineRenderer = new LineAndShapeRenderer();
        lineRenderer.setSeriesPaint(0, ChartTools.HIGHLIGHT_COLOR);
        lineRenderer.setSeriesStroke(0, new BasicStroke(2.0f));
        lineRenderer.setSeriesShape(0, new Ellipse2D.Double(-4, -4, 8, 8));
        lineRenderer.setDefaultItemLabelGenerator(
                new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
        lineRenderer.setDefaultItemLabelsVisible(true);
        lineRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
        lineRenderer.setDefaultItemLabelPaint(ChartTools.NEUTRAL_COLOR);
        // The line uses dataset index 0. With the plot's default reverse rendering order, index 0
        // is painted last, so the line sits over the bars.
        plot.setDataset(0, createLineDataset(confidences, totalOfClass, targetClass, lineRenderer));
        plot.setRenderer(0, lineRenderer);

        // and then the bars - first the dataset, then the renderer
        BarRenderer barRenderer = new BarRenderer();
        barRenderer.setBarPainter(new StandardBarPainter());
        barRenderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
        barRenderer.setDrawBarOutline(true);
        barRenderer.setShadowVisible(false);
        barRenderer.setDefaultItemLabelGenerator(
                new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getPercentInstance()));
        barRenderer.setDefaultItemLabelsVisible(true);
        ItemLabelPosition barLabelPosition = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
        barRenderer.setDefaultPositiveItemLabelPosition(barLabelPosition);
        barRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
        barRenderer.setDefaultItemLabelPaint(Color.WHITE);
        plot.setDataset(1, createBarDataset(confidences, targetClass, barRenderer));
        plot.setRenderer(1, barRenderer);

        // settings for the xAxis: Population % and for the yAxis: Target %
        plot.setDomainAxis(new CategoryAxis("Population %"));
        plot.setRangeAxis(new NumberAxis("Target %"));
        ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(NumberFormat.getPercentInstance());
        // The range goes slightly above 100% so that a point and its label at 100% stay inside the
        // plot.
        plot.getRangeAxis().setRange(0, 1.04);
        ((NumberAxis) plot.getRangeAxis()).setTickUnit(new NumberTickUnit(0.05d));
        plot.getDomainAxis().setTickLabelFont(ChartTools.CHART_FONT);
        plot.getDomainAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);
        plot.getRangeAxis().setTickLabelFont(ChartTools.CHART_FONT);
        plot.getRangeAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);

        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(ChartTools.NEUTRAL_LIGHT_COLOR);

        LegendTitle legendTitle = chart.getLegend();
        legendTitle.setPosition(RectangleEdge.TOP);
        legendTitle.setFrame(BlockBorder.NONE);
        legendTitle.setItemFont(ChartTools.CHART_FONT_BOLD);

        ChartPanel chartPanel = ChartTools.createChartPanel(chart, Color.WHITE, false, true);
        chartPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.add(chartPanel, BorderLayout.CENTER);
    }

    /**
     * Creates and fills the dataset for the bar chart. The bar chart represents the percentage of
     * cases in each bin whose actual class is the target class.
     *
     * @param confidences
     *            The example set's cases orderd descendingly by their confidence.
     * @param targetClass
     *            The name of the target class for which we do the calculation.
     * @param barRenderer
     *            The renderer of the bars, the method will add tool tip generation to the renderer.
     * @return A dataset containing the percentages for each of the bins. The bins are named by the
     *         share of the population covered up to each bin.
     */
    private DefaultCategoryDataset createBarDataset(List<ConfidenceValue> confidences, String targetClass,
            CategoryItemRenderer barRenderer) {
        // Bin size is rounded up so that ten bins always cover all cases. For 95 cases this gives
        // 10 per bin: nine full bins and 5 cases in the last. For 5 cases it gives 1 per bin, and
        // bins 6 to 10 stay empty.
        int numberPerBin = (int) Math.ceil((double) confidences.size() / BIN_NAMES.length);
        final String series = "Correct in Confidence Segment";
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // arrays for the bin limits and sizes of the bins, tie to the tool tip generation.
        int[] binSizes = new int[BIN_NAMES.length];
        double[] minConfidences = new double[BIN_NAMES.length];
        for (int i = 0; i < BIN_NAMES.length; ++i) {
            // we count the correct cases for the target class (correctCounter)
            int correctCounter = 0;
            // and all cases in the bin for finally calculating the percentages
            int totalCounter = 0;

            double minConfidence = Double.POSITIVE_INFINITY;
            // Stops at the end of the list, so a short last bin or an empty trailing bin is
            // allowed.
            for (int confidenceCounter = i * numberPerBin; confidenceCounter < (i + 1) * numberPerBin
                    && confidenceCounter < confidences.size(); ++confidenceCounter) {
                totalCounter++;
                if (confidences.get(confidenceCounter).isCorrect()) {
                    correctCounter++;
                }
                minConfidence = Math.min(minConfidence, confidences.get(confidenceCounter).getConfidence());
            }

            // clamp confidences above 1 (e.g. empty bins or added noise) to 1.0
            if (minConfidence > 1.0d) {
                minConfidence = 1.0d;
            }
            // clamp negative confidences and set the confidence to 0 for the last bin
            if (minConfidence < 0.0d || i == BIN_NAMES.length - 1) {
                minConfidence = 0.0d;
            }
            minConfidences[i] = minConfidence;

            binSizes[i] = totalCounter;
            double dataValue = 0.0d;
            // Empty bins get a bar of 0 rather than dividing by zero.
            if (totalCounter > 0) {
                dataValue = (double) correctCounter / totalCounter;
            }

            dataset.addValue(dataValue, series, BIN_NAMES[i]);
        }

        // The column index equals the bin index because categories were added in BIN_NAMES order.
        // The lambda reads the arrays filled above.
        barRenderer.setDefaultToolTipGenerator((categoryDataset, row, column) -> {
            double value = categoryDataset.getValue(row, column).doubleValue();
            return "<html>Percentage of correctly as <b>'" + targetClass
                    + "'</b> predicted cases in this confidence segment: <b>" + Tools.formatPercent(value)
                    + "</b><br />Bin size: " + Tools.formatIntegerIfPossible(binSizes[column], 0, true)
                    + "<br />Minimal confidence for this bin: " + Tools.formatIntegerIfPossible(minConfidences[column])
                    + "</html>";
        });

        return dataset;
    }

    /**
     * Fills the dataset for the line. The line represents the share of all target class cases that
     * are contained in this bin and all bins before it (i.e. in bins of a higher confidence). A case
     * counts as correct if its actual class is the target class.
     *
     * @param confidences
     *            The example set's cases orderd descendingly by their confidence.
     * @param totalOfClass
     *            The total number of cases of this class in the test example set => used for
     *            normalization.
     * @param targetClass
     *            The name of the target class for which we do the calculation.
     * @param lineRenderer
     *            The renderer of the line, the method will add tool tip generation to the renderer.
     * @return A dataset containing the cumulative shares for each of the bins. The bins are named by
     *         the share of the population covered up to each bin.
     */
    private DefaultCategoryDataset createLineDataset(List<ConfidenceValue> confidences, int totalOfClass,
            String targetClass, CategoryItemRenderer lineRenderer) {
        // Uses the same bin split as the bar dataset, so line points and bars refer to the same
        // cases.
        int numberPerBin = (int) Math.ceil((double) confidences.size() / BIN_NAMES.length);
        final String series = "Cumulative Coverage of " + targetClass;
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // Not reset per bin, so each value covers this bin and all bins before it. After the last
        // bin every case has been counted, so the final point is 100% whenever the target class
        // occurs.
        int correctCounter = 0;
        // array for the bin limits, tied to the tool tip generation.
        double[] minConfidences = new double[BIN_NAMES.length];
        for (int i = 0; i < BIN_NAMES.length; ++i) {
            double minConfidence = Double.POSITIVE_INFINITY;
            for (int confidenceCounter = i * numberPerBin; confidenceCounter < (i + 1) * numberPerBin
                    && confidenceCounter < confidences.size(); ++confidenceCounter) {
                if (confidences.get(confidenceCounter).isCorrect()) {
                    correctCounter++;
                }
                minConfidence = Math.min(minConfidence, confidences.get(confidenceCounter).getConfidence());
            }

            // clamp confidences above 1 (e.g. empty bins or added noise) to 1.0
            if (minConfidence > 1.0d) {
                minConfidence = 1.0d;
            }
            // clamp negative confidences and set the confidence to 0 for the last bin
            if (minConfidence < 0.0d || i == BIN_NAMES.length - 1) {
                minConfidence = 0.0d;
            }
            minConfidences[i] = minConfidence;

            double dataValue = 0.0d;
            // Without any target class case the line stays at 0 rather than dividing by zero.
            if (totalOfClass > 0) {
                dataValue = (double) correctCounter / (double) totalOfClass;
            }
            dataset.addValue(dataValue, series, BIN_NAMES[i]);
        }

        // Column index maps to bin index just as in the bar tooltip.
        lineRenderer.setDefaultToolTipGenerator((categoryDataset, row, column) -> {
            double value = categoryDataset.getValue(row, column).doubleValue();
            return "<html>Cumulative percentage of correctly as <b>'" + targetClass
                    + "'</b> predicted cases for all confidences higher than this: <b>" + NumberTools.formatPercent(
                    value) + "</b><br />Total number of cases for '" + targetClass + "': " + NumberTools.formatIntegerIfPossible(
                    totalOfClass, 0, true) + "<br />Minimal confidence for this bin: " + NumberTools.formatIntegerIfPossible(
                    minConfidences[column]) + "</html>";
        });

        return dataset;
    }

    /**
     * A very basic class that we use to sort confidences in descending order.
     *
     */
    private class ConfidenceValue implements Comparable<ConfidenceValue>, Serializable {

        private static final long serialVersionUID = -8329116713771404043L;

        /**
         * The confidence for the target class.
         */
        private double confidence;

        /**
         * Whether the actual class of the case is the target class.
         */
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

        @Override
        public int compareTo(ConfidenceValue o) {
            // Arguments are swapped to sort in descending order. Double.compare treats NaN as
            // largest, so NaN confidences sort first.
            return Double.compare(o.confidence, this.confidence);
        }
    }
}
