package com.solrevex.extension.modelsimulator.operator.clustering;

import java.awt.Component;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.report.Reportable;


/**
 * The clustered data as a scatter plot of the model's first two attributes (the first against itself where there is
 * one), a series of points per cluster in the cluster's colour.
 */
public class ClusterModelScatterPlotRenderer extends AbstractRenderer {

	public static final String RENDERER_NAME = "cluster_scatter_plot";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	/**
	 * Builds one scatter series per cluster and adds every clustered example to the series whose
	 * key equals the example's cluster value. The series are then coloured by cluster index.
	 */
	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		ClusterModelVisualizerIOObject visualizer = (ClusterModelVisualizerIOObject) renderable;
		CentroidClusterModel model = visualizer.getModel();
		ExampleSet data = visualizer.getClusteredData();
		// Needs at least one model attribute; with exactly one, Math.min picks index 0 again, so y
		// equals x.
		String xName = model.getAttributeNames().get(0);
		String yName = model.getAttributeNames().get(Math.min(1, model.getAttributeNames().size() - 1));
		Attribute x = data.getAttributes().get(xName);
		Attribute y = data.getAttributes().get(yName);
		// The cluster attribute of the data supplies the value that selects each point's series.
		Attribute cluster = data.getAttributes().getCluster();
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int c = 0; c < model.getNumberOfClusters(); c++) {
			// Series are added in cluster order and keyed by cluster name; false keeps points in
			// insertion order instead of sorting them by x.
			dataset.addSeries(new XYSeries(model.getCluster(c).getClusterName(), false));
		}
		for (Example example : data) {
			// JFreeChart looks the series up by key, so every cluster value in the data must equal
			// one of the model's cluster names.
			dataset.getSeries(example.getNominalValue(cluster)).add(example.getValue(x), example.getValue(y));
		}
		JFreeChart chart = ChartFactory.createScatterPlot(null, xName, yName, dataset, PlotOrientation.VERTICAL, true,
				true, false);
		ChartTools.setDefaultChartFonts(chart);
		for (int c = 0; c < model.getNumberOfClusters(); c++) {
			// Series index c is cluster c because the series were added in that order.
			chart.getXYPlot().getRenderer().setSeriesPaint(c, ChartTools.getClusterColor(c, model.getNumberOfClusters()));
		}
		return ChartTools.createChartPanel(chart);
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return new DefaultReadable(renderable.toString());
	}
}
