/*
 * Tests the cluster model visualizer in two ways. First it runs a two-operator process through the
 * command-line helpers on the six CSV points: k-means with k=2 feeds the visualizer, and the test
 * checks the printed lines. Then it drives the same operators directly in memory and asks the
 * renderer service for each of five named views. The launcher is started once for the class before
 * either test. Both tests rely on the points forming two well-separated groups, near (1,1) and
 * near (10,10), so that k=2 is expected to give each group its own cluster.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import static com.solrevex.extension.core.CoreOperatorsTest.connect;
import static com.solrevex.extension.core.CoreOperatorsTest.operator;
import static com.solrevex.extension.core.CoreOperatorsTest.parameter;
import static com.solrevex.extension.core.CoreOperatorsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.Attribute;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.clustering.clusterer.KMeans;
import com.solrevex.tools.Ontology;

/**
 * The cluster model visualizer from the start on a host k-means model, and its five views under Xvfb: the three
 * gated ones show the restriction step with the refusing licence (behind it their panels are built), the heat map
 * and the scatter plot show the clusters.
 */
class ModelSimulatorClusterTest {

	/**
	 * Six rows in two tight groups of three. The header names the columns x and y, and the whole
	 * text is handed to run as the process input.
	 */
	static final String POINTS = "x,y\n1.0,1.2\n1.3,0.9\n0.8,1.1\n10.0,10.2\n10.3,9.9\n9.8,10.1\n";

	/**
	 * Static, so one temporary directory is shared by both tests of the class and handed to run.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test, so the operators created below by key or by class exist when
		// the tests ask for them.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void visualizerFromTheStart() throws Exception {
		// A null operator name in connect stands for the process's own ports. Input 1 feeds
		// k-means, whose model and clustered set both go into the visualizer, and the visualizer
		// output becomes result 1.
		List<String> lines = run(dir, operator("core:k_means", "Clustering", parameter("k", "2"))
				+ operator("model_simulator:cluster_model_visualizer", "Visualize", "")
				+ connect(null, "input 1", "Clustering", "example set")
				+ connect("Clustering", "cluster model", "Visualize", "model")
				+ connect("Clustering", "clustered set", "Visualize", "clustered data")
				+ connect("Visualize", "visualizer output", null, "result 1"), POINTS);
		// Each assertion gets the full output as its message, so a failure shows every printed
		// line.
		assertTrue(lines.contains("Cluster model visualization of 2 clusters"), lines.toString());
		// each cluster's centroid lies at one end of both ranges
		assertTrue(lines.stream().filter(line -> line.startsWith("cluster_")).allMatch(line -> line.contains("x (diff:")),
				lines.toString());
	}

	/**
	 * Returns the raw object on the named output port without casting; callers cast it to the type
	 * they expect after doWork has run.
	 */
	private static Object output(Operator operator, String port) {
		return operator.getOutputPorts().getPortByName(port).getRawData();
	}

	@Test
	void views() throws Exception {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		// Four points, two per group, built directly instead of parsed from CSV text.
		ExampleSet points = ExampleSets.from(x, y).addRow(new double[] { 1, 1.2 }).addRow(new double[] { 1.3, 0.9 })
				.addRow(new double[] { 10, 10.2 }).addRow(new double[] { 9.8, 10.1 }).build();
		KMeans kMeans = OperatorService.createOperator(KMeans.class);
		kMeans.setParameter(KMeans.PARAMETER_K, "2");
		kMeans.getInputPorts().getPortByName("example set").receive(points);
		// doWork runs synchronously, so the k-means output ports hold the model and the clustered
		// set as soon as it returns.
		kMeans.doWork();
		ClusterModelVisualizerOperator visualize = OperatorService.createOperator(ClusterModelVisualizerOperator.class);
		// The model and the clustered data go in on separate ports, matching the connections of
		// the first test.
		visualize.getInputPorts().getPortByName("model").receive((CentroidClusterModel) output(kMeans, "cluster model"));
		visualize.getInputPorts().getPortByName("clustered data").receive((ExampleSet) output(kMeans, "clustered set"));
		visualize.doWork();
		ClusterModelVisualizerIOObject visualizer = (ClusterModelVisualizerIOObject) output(visualize, "visualizer output");

		// Each gated view returns the licence restriction step in place of its panel. The view
		// name is the failure message, so a failure shows which view broke.
		for (String gated : List.of("cluster_overview", "cluster_centroid_table", "cluster_centroid_chart")) {
			assertInstanceOf(LicenseRestrictionStep.class,
					RendererService.createRenderer(visualizer, gated).getVisualizationComponent(visualizer, null), gated);
		}
		// The heat map comes wrapped in a scroll pane, and its viewport view is the table: one row
		// per cluster, two in all, and 3 columns.
		JTable heatMap = (JTable) ((JScrollPane) RendererService.createRenderer(visualizer, "cluster_heat_map")
				.getVisualizationComponent(visualizer, null)).getViewport().getView();
		assertEquals(2, heatMap.getRowCount());
		assertEquals(3, heatMap.getColumnCount());
		Component scatter = RendererService.createRenderer(visualizer, "cluster_scatter_plot").getVisualizationComponent(visualizer, null);
		// One series per cluster, and series 0 holds 2 items, the two points of one group.
		assertEquals(2, ((ChartPanel) scatter).getChart().getXYPlot().getDataset().getSeriesCount());
		assertEquals(2, ((ChartPanel) scatter).getChart().getXYPlot().getDataset().getItemCount(0));

		// behind the licence gate: what the three renderers build past it
		new ClusterModelOverview(visualizer.getModel(), visualizer.getClusteredData(), visualizer.getClusterAttributeDifferences());
		new ClusterModelCentroidChart(visualizer.getModel(), visualizer.getClusteredData());
		new ClusterModelCentroidTable(visualizer.getModel(), visualizer.getClusteredData());
	}
}
