/*
 * Builds a JFreeChart of one column's distribution each time updateChart is called, replacing what
 * the panel showed before. The column's value type from the statistics picks the chart: nominal
 * columns get a bar chart of the nominal distribution, every other or unknown type a histogram of
 * the numerical distribution. The plot type fixes the preferred size and whether axes and tooltips
 * appear: SMALL hides both, LARGE shows them. The chart is coloured with the given colour and laid
 * on the panel's background.
 */
package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * The distribution of a column's values as a small chart: a histogram for numbers and dates, a bar
 * chart of the values' counts for nominal columns.
 */
public class ColumnDistributionPlot extends JPanel {

	private static final long serialVersionUID = 1L;

	/** SMALL for table headers, LARGE for the column info. */
	public enum PlotType {
		SMALL, LARGE
	}

	private final PlotType plotType;

	public ColumnDistributionPlot(Color background) {
		this(PlotType.SMALL, background);
	}

	public ColumnDistributionPlot(PlotType plotType, Color background) {
		super(new BorderLayout());
		this.plotType = plotType;
		setBackground(background);
		// SMALL asks for 100 by 40 pixels, LARGE for 300 by 200; the chart panel fills that space
		// from the center of the border layout.
		setPreferredSize(plotType == PlotType.SMALL ? new Dimension(100, 40) : new Dimension(300, 200));
	}

	/** Draws the attribute's distribution from the statistics in the colour. */
	public void updateChart(PreparationStatistics statistics, String attributeName, Color color) {
		// Removing first keeps one chart in the panel; without it the old chart panel would stay a
		// child next to the new one.
		removeAll();
		Integer valueType = statistics.getKnownAttributes().get(attributeName);
		JFreeChart chart;
		boolean large = plotType == PlotType.LARGE;
		// An attribute missing from the known attributes gives null and falls to the histogram
		// branch, as do numeric and date types.
		if (valueType != null && Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			chart = ChartFactory.createBarChart(null, null, null,
					statistics.getDistributionHandler().getNominalDistribution(attributeName), PlotOrientation.VERTICAL, false,
					large, false);
			((BarRenderer) chart.getCategoryPlot().getRenderer()).setSeriesPaint(0, color);
			// Axes show only for LARGE, so the small header plot is just the bars.
			chart.getCategoryPlot().getDomainAxis().setVisible(large);
			chart.getCategoryPlot().getRangeAxis().setVisible(large);
		} else {
			chart = ChartFactory.createHistogram(null, null, null,
					statistics.getDistributionHandler().getNumericalDistribution(attributeName), PlotOrientation.VERTICAL, false,
					large, false);
			((XYBarRenderer) chart.getXYPlot().getRenderer()).setSeriesPaint(0, color);
			chart.getXYPlot().getDomainAxis().setVisible(large);
			chart.getXYPlot().getRangeAxis().setVisible(large);
		}
		ChartTools.setDefaultChartFonts(chart);
		// The plot takes the panel's background so the chart matches the header or column info it
		// sits in.
		chart.getPlot().setBackgroundPaint(getBackground());
		ChartPanel panel = ChartTools.createChartPanel(chart, getBackground(), large, false);
		add(panel, BorderLayout.CENTER);
		// revalidate lays out the new child and repaint clears the old one, which matters when the
		// panel is already on screen.
		revalidate();
		repaint();
	}
}
