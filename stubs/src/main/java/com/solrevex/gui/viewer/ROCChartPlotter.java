// Stand-in for the SolreVex Studio core: the ROC comparison chart; one line per named set of curves.
package com.solrevex.gui.viewer;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.solrevex.tools.math.ROCData;

public class ROCChartPlotter extends JPanel {

	private static final long serialVersionUID = 1L;

	private final XYSeriesCollection dataset = new XYSeriesCollection();

	public ROCChartPlotter() {
		super(new BorderLayout());
		add(new ChartPanel(ChartFactory.createXYLineChart(null, "FPR", "TPR", dataset)), BorderLayout.CENTER);
	}

	public void addROCData(String name, List<ROCData> rocData) {
		XYSeries series = new XYSeries(name, false);
		for (ROCData data : rocData) {
			for (double[] point : data.getPoints()) {
				series.add(point[0], point[1]);
			}
		}
		dataset.addSeries(series);
	}
}
