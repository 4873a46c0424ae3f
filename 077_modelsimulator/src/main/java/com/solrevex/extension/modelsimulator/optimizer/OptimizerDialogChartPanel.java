/*
 * Plots the best fitness of each generation against its generation number and rescales both axes
 * after every new point. The same points go into two series: the renderer draws the first as a
 * plain line and the second as circles without lines. nextGeneration keeps a running minimum and
 * maximum over every call so far, and these set the fitness axis with a margin.
 */
package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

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
 * Panel that shows how the fitness develops while the optimization is running.
 * 
 */
class OptimizerDialogChartPanel extends JPanel {

    private static final long serialVersionUID = 1464798512099281141L;

    /**
     * Kept from initGUI so nextGeneration can reset the axis ranges.
     */
    private XYPlot fitnessPlot;
    private XYSeriesCollection fitnessDataCollection = new XYSeriesCollection();
    /**
     * The minimum starts at positive infinity and the maximum at negative infinity, so the first
     * point sets both.
     */
    private double fitnessMin = Double.POSITIVE_INFINITY;
    private double fitnessMax = Double.NEGATIVE_INFINITY;

    OptimizerDialogChartPanel() {
        initGUI();
    }

    private void initGUI() {
        setLayout(new GridBagLayout());
        final GridBagConstraints optimizationChartC = new GridBagConstraints();
        optimizationChartC.fill = GridBagConstraints.BOTH;
        // Weights start at zero and are raised for each component below: the text fills the width,
        // and the chart fills the width and the remaining height.
        optimizationChartC.weightx = 0.0;
        optimizationChartC.weighty = 0.0;
        optimizationChartC.anchor = GridBagConstraints.WEST;
        optimizationChartC.insets = new Insets(10, 10, 10, 10);

        final JTextPane runningIntroText = new JTextPane();
        runningIntroText
        .setText("The optimization is now running and determines the best input factors to meet your target under the specified constraints.  The plot below shows how the fitness of the best solution develops over time.  It should converge towards your goal over time.");
        runningIntroText.setEditable(false);
        runningIntroText.setBorder(null);
        runningIntroText.setBackground(getBackground());
        optimizationChartC.weightx = 1.0;
        optimizationChartC.gridwidth = GridBagConstraints.REMAINDER;
        optimizationChartC.gridx = 1;
        optimizationChartC.gridy = 1;
        add(runningIntroText, optimizationChartC);

        // Both series get identical points; splitting them lets one renderer draw lines for series
        // 0 and shapes for series 1.
        final XYSeries fitnessSeriesLines = new XYSeries("Fitness Line");
        fitnessDataCollection.addSeries(fitnessSeriesLines);
        final XYSeries fitnessSeriesPoints = new XYSeries("Fitness Points");
        fitnessDataCollection.addSeries(fitnessSeriesPoints);
        final JFreeChart fitnessChart = ChartFactory.createScatterPlot(null, // chart
                // title
                "Generation", // x axis label
                "Fitness", // y axis
                // label
                fitnessDataCollection, // data
                PlotOrientation.VERTICAL, false, // include legend
                false, // tooltips
                false // urls
                );
        ChartTools.setDefaultChartFonts(fitnessChart);
        fitnessChart.setBackgroundPaint(null);
        fitnessPlot = (XYPlot) fitnessChart.getPlot();
        fitnessPlot.setRangeGridlinesVisible(false);
        fitnessPlot.setDomainGridlinesVisible(false);
        fitnessPlot.setOutlineVisible(false);
        fitnessPlot.setRangeZeroBaselineVisible(false);
        fitnessPlot.setDomainZeroBaselineVisible(false);
        fitnessPlot.setBackgroundPaint(ChartTools.COLOR_INVISIBLE);
        final XYLineAndShapeRenderer fitnessRenderer = new XYLineAndShapeRenderer();
        fitnessRenderer.setSeriesLinesVisible(0, true);
        fitnessRenderer.setSeriesShapesVisible(0, false);
        fitnessRenderer.setSeriesPaint(0, ChartTools.NEUTRAL_LIGHT_COLOR);
        fitnessRenderer.setSeriesLinesVisible(1, false);
        fitnessRenderer.setSeriesShapesVisible(1, true);
        // A 6 by 6 circle offset by -3 on each axis is centered on each data point.
        fitnessRenderer.setSeriesShape(1, new Ellipse2D.Double(-3.0, -3.0, 6.0, 6.0));
        fitnessRenderer.setSeriesPaint(1, ChartTools.NORMAL_COLOR);
        fitnessPlot.setRenderer(fitnessRenderer);
        final ChartPanel fitnessChartPanel = ChartTools.createChartPanel(fitnessChart, getBackground());

        optimizationChartC.weightx = 1.0;
        optimizationChartC.weighty = 1.0;
        optimizationChartC.gridwidth = GridBagConstraints.REMAINDER;
        optimizationChartC.gridx = 1;
        optimizationChartC.gridy = 2;
        add(fitnessChartPanel, optimizationChartC);
    }

    /**
     * Update the chart with the individual of the last generation.
     */
    public void nextGeneration(final Individual best, final int generation) {

        // The running range never shrinks, so a fitness seen early keeps the axis wide for later
        // generations.
        fitnessMin = Math.min(fitnessMin, best.getFitness());
        fitnessMax = Math.max(fitnessMax, best.getFitness());

        fitnessDataCollection.getSeries(0).add(generation, best.getFitness());
        fitnessDataCollection.getSeries(1).add(generation, best.getFitness());

        // The margin is 5% of the spread, or a fixed 0.05 while every point so far has the same
        // fitness. For min 2 and max 12 the margin is 0.5, giving 1.5 to 12.5; a single point at 3
        // gives 2.95 to 3.05.
        double additionalRange = 0.05;

        if (fitnessMax != fitnessMin) { // make sure the chart does not collapse
            additionalRange = 0.05 * Math.abs(fitnessMax - fitnessMin);
        }

        fitnessPlot.getRangeAxis().setRange(fitnessMin - additionalRange, fitnessMax + additionalRange);
        // The generation axis spans -1 to the latest generation plus one, so generation 10 shows
        // -1 to 11 and leaves room on both sides.
        fitnessPlot.getDomainAxis().setRange(-1, generation + 1);
    }
}
