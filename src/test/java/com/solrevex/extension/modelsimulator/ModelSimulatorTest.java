package com.solrevex.extension.modelsimulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObject;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObject;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerOperator;
import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObject;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObjectAsserter;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObjectAsserter;
import com.solrevex.extension.modelsimulator.operator.scoring.CostMatrixIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.StatisticsIOObjectAsserter;
import com.solrevex.extension.modelsimulator.repository.CostMatrixHandler;
import com.solrevex.extension.modelsimulator.repository.FeatureSetHandler;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.clustering.clusterer.KMeans;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.tools.Ontology;

/**
 * The model simulator's stored objects: what the init's initPlugin registers (it refuses here, in its static block),
 * then each object stored in a repository folder and read back equal.
 */
class ModelSimulatorTest {

	@TempDir
	static Path repository;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what the refused initPlugin registers for these objects
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(LiftChartIOObjectAsserter.INSTANCE);
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(ExplainPredictionsIOObjectAsserter.INSTANCE);
		ExplainPredictionsIOObjectHandler.INSTANCE.registerForSaaS();
		LiftChartIOObjectHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(ExplainPredictionsIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(LiftChartIOObject.class);
		CostMatrixHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(CostMatrixIOObject.class);
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(StatisticsIOObjectAsserter.INSTANCE);
		StatisticsIOObjectHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(StatisticsIOObject.class);
		FeatureSetHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(FeatureSetIOObject.class);
		ModelSimulatorIOObjectHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(ModelSimulatorIOObject.class);
		ClusterModelVisualizerIOObjectHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(ClusterModelVisualizerIOObject.class);
	}

	private static ExampleSet scored() {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute label = AttributeFactory.createAttribute("label", Ontology.BINOMINAL);
		Attribute confidence = AttributeFactory.createAttribute("confidence(yes)", Ontology.REAL);
		double yes = label.getMapping().mapString("yes");
		double no = label.getMapping().mapString("no");
		return ExampleSets.from(x, label, confidence).withRole(label, Attributes.LABEL_NAME)
				.withRole(confidence, "confidence_yes").addRow(new double[] { 1.5, yes, 0.8 })
				.addRow(new double[] { Double.NaN, no, 0.3 }).build();
	}

	@SuppressWarnings("unchecked")
	private static <T extends JsonStorableIOObject> T storeAndRead(String suffix, String name, T object) throws Exception {
		JsonIOObjectEntry<T> entry = (JsonIOObjectEntry<T>) JsonStorableIOObjectHandler.getHandler(suffix)
				.createEntry(name, new BasicFolder(repository.toFile()));
		entry.storeData(object);
		assertTrue(new File(repository.toFile(), name + "." + suffix).isFile());
		return entry.retrieveData();
	}

	@Test
	void storedObjectsReadBackEqual() throws Exception {
		ExplainPredictionsIOObject explanations = new ExplainPredictionsIOObject(scored(),
				List.of(List.of(new KeyAndValue("x", 0.7, false, true)), List.of(new KeyAndValue("x", -0.2, false, true))));
		ExplainPredictionsIOObject readExplanations = storeAndRead("rmexpred", "explanations", explanations);
		RapidAssert.assertEquals(explanations, readExplanations);
		assertEquals(-0.2, readExplanations.getWeights().get(1).get(0).getValue());

		// made as the lift chart operator makes it
		Constructor<LiftChartIOObject> constructor = LiftChartIOObject.class.getDeclaredConstructor(ExampleSet.class,
				String.class);
		constructor.setAccessible(true);
		LiftChartIOObject lift = constructor.newInstance(scored(), "yes");
		RapidAssert.assertEquals(lift, storeAndRead("rmliftchart", "lift", lift));
		// its renderer (registered by the start) draws the chart: the cumulative line and the bars of the bins
		java.awt.Container liftView = (java.awt.Container) RendererService.createRenderer(lift, "lift_chart")
				.getVisualizationComponent(lift, null);
		ChartPanel liftChart = (ChartPanel) liftView.getComponent(0);
		assertEquals(2, ((CategoryPlot) liftChart.getChart().getPlot()).getDatasetCount());

		CostMatrix costs = new CostMatrix(List.of("yes", "no"));
		assertTrue(costs.isInitialCosts());
		costs.setCost("yes", "no", -5);
		CostMatrix readCosts = storeAndRead("rmcostmat", "costs", new CostMatrixIOObject(costs)).getCostMatrix();
		assertEquals(costs.toString(), readCosts.toString());
		assertEquals(-5, readCosts.getCost("yes", "no"));
		assertEquals(false, readCosts.isInitialCosts());

		PreparationStatistics statistics = new PreparationStatistics(scored());
		assertEquals(1.5, statistics.getNumericalStatisticsHandler().getStatistics("x").get(NumericalStatisticsHandler.Type.AVG));
		assertEquals(1, statistics.getMissingHandler().getMissing("x"));
		assertEquals("label", statistics.getKnownRoles().get("label"));
		assertEquals(1.0, statistics.getQualityMeasurementsHandler().getCorrelation("confidence(yes)"), 1e-9);
		StatisticsIOObject storedStatistics = new StatisticsIOObject(statistics);
		RapidAssert.assertEquals(storedStatistics, storeAndRead("rmstats", "statistics", storedStatistics));

		List<String> features = List.of("x", "x * confidence(yes)");
		assertEquals(features, storeAndRead("rmfeatset", "features", new FeatureSetIOObject(features)).getFeatures());

		// the simulator's host model reads back and predicts as before
		ExampleSet groups = ModelSimulatorOperatorsTest.groups("kind");
		ModelSimulatorIOObject simulator = new ModelSimulatorIOObject(ModelSimulatorOperatorsTest.forest(groups),
				new PreparationStatistics(groups), null);
		simulator.setClassOfInterest("high");
		ModelSimulatorIOObject readSimulator = storeAndRead("rmmodelsim", "simulator", simulator);
		RapidAssert.assertEquals(simulator.getModel().apply(ModelSimulatorOperatorsTest.groups("kind")),
				readSimulator.getModel().apply(ModelSimulatorOperatorsTest.groups("kind")));
		RapidAssert.assertEquals(new StatisticsIOObject(simulator.getTrainingStatistics()),
				new StatisticsIOObject(readSimulator.getTrainingStatistics()));
		assertEquals("high", readSimulator.getClassOfInterest());

		// the cluster visualizer as its operator makes it on a host k-means model
		KMeans kMeans = OperatorService.createOperator(KMeans.class);
		kMeans.setParameter(KMeans.PARAMETER_K, "2");
		kMeans.getInputPorts().getPortByName("example set").receive(groups);
		kMeans.doWork();
		ClusterModelVisualizerOperator visualize = OperatorService.createOperator(ClusterModelVisualizerOperator.class);
		visualize.getInputPorts().getPortByName("model").receive(kMeans.getOutputPorts().getPortByName("cluster model").getRawData());
		visualize.getInputPorts().getPortByName("clustered data").receive(kMeans.getOutputPorts().getPortByName("clustered set").getRawData());
		visualize.doWork();
		ClusterModelVisualizerIOObject visualizer = (ClusterModelVisualizerIOObject) visualize.getOutputPorts()
				.getPortByName("visualizer output").getRawData();
		ClusterModelVisualizerIOObject readVisualizer = storeAndRead("rmclmodvis", "visualizer", visualizer);
		assertEquals(visualizer.toString(), readVisualizer.toString());
		RapidAssert.assertEquals(visualizer.getClusteredData(), readVisualizer.getClusteredData());
		Model readClusters = readVisualizer.getModel();
		RapidAssert.assertEquals(visualizer.getModel().apply(ModelSimulatorOperatorsTest.groups("kind")),
				readClusters.apply(ModelSimulatorOperatorsTest.groups("kind")));

		// a changed object no longer reads back equal
		LiftChartIOObject other = constructor.newInstance(scored(), "no");
		assertThrows(AssertionError.class, () -> RapidAssert.assertEquals(lift, other));
	}
}
