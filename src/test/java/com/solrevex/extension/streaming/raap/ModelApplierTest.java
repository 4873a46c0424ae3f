package com.solrevex.extension.streaming.raap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.streaming.raap.bridge.DataTypeConverter;
import com.solrevex.extension.streaming.raap.bridge.TypeConversionException;
import com.solrevex.extension.streaming.raap.data.DataType;
import com.solrevex.extension.streaming.raap.wrapper.SolreVexModelApplierFactoryImpl;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.text.Document;
import com.solrevex.repository.local.LocalRepository;

/**
 * The model applier bridge as a streaming engine uses it: a PF4J plugin manager finds the factory, which builds an
 * applier from a model that an operator of the build learned and the host's repository serialized.
 */
class ModelApplierTest {

	private static final String CSV = "x,y,kind\n1.0,1.2,low\n1.3,0.9,low\n0.8,1.1,low\n1.1,1.4,low\n"
			+ "10.0,10.2,high\n10.3,9.9,high\n9.8,10.1,high\n10.1,10.4,high\n";

	@TempDir
	static Path dir;

	static SolreVexModelApplierFactory factory;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		PluginManager plugins = new DefaultPluginManager(dir.resolve("plugins"));
		plugins.loadPlugins();
		plugins.startPlugins();
		List<SolreVexModelApplierFactory> factories = plugins.getExtensions(SolreVexModelApplierFactory.class);
		assertEquals(List.of(SolreVexModelApplierFactoryImpl.class), factories.stream().map(Object::getClass).toList());
		factory = factories.get(0);
	}

	private static ExampleSet data(String csv) throws Exception {
		File file = dir.resolve("data" + System.nanoTime() + ".csv").toFile();
		Files.writeString(file.toPath(), csv);
		ExampleSet exampleSet = Launcher.readCsv(file);
		exampleSet.getAttributes().setLabel(exampleSet.getAttributes().get("kind"));
		return exampleSet;
	}

	@Test
	void applierFoundThroughPluginsPredictsAsTheModelAppliedInTheHost() throws Exception {
		Process process = new Process();
		Operator learner = OperatorService.createOperator("smile:random_forest");
		learner.setParameter("number_of_trees", "10");
		learner.setParameter("minimal_leaf_size", "1");
		learner.setParameter("use_local_random_seed", "true");
		process.getRootOperator().getSubprocess(0).addOperator(learner);
		process.getRootOperator().getProcessInput(1).connectTo(learner.getInputPorts().getPortByIndex(0));
		learner.getOutputPorts().getPortByName("model").connectTo(process.getRootOperator().getProcessResult(1));
		Model model = (Model) process.run(new IOContainer(data(CSV))).getElementAt(0);
		new LocalRepository("streaming", dir.resolve("repository").toFile()).store(model, "/forest");

		SolreVexModelApplier applier;
		try (InputStream in = Files.newInputStream(dir.resolve("repository/forest.ioo"))) {
			applier = factory.create(in);
		}
		assertEquals(Map.of("x", DataType.REAL, "y", DataType.REAL), applier.getInputSchema());
		assertEquals(List.of("prediction(kind)", "confidence(low)", "confidence(high)"),
				new ArrayList<>(applier.getOutputSchema().keySet()));
		assertEquals(List.of(DataType.NOMINAL, DataType.REAL, DataType.REAL), new ArrayList<>(applier.getOutputSchema().values()));

		List<Object[]> predicted = applier.apply(List.of(new Object[] { 1.2, 1.0 }, new Object[] { 9.9, 10.3 }));
		ExampleSet applied = model.apply(data("x,y,kind\n1.2,1.0,?\n9.9,10.3,?\n"));
		for (int row = 0; row < 2; row++) {
			Map<String, Object> expected = new LinkedHashMap<>();
			for (String name : applier.getOutputSchema().keySet()) {
				Attribute attribute = applied.getAttributes().get(name);
				expected.put(name, attribute.isNominal() ? applied.getExample(row).getValueAsString(attribute)
						: applied.getExample(row).getValue(attribute));
			}
			assertEquals(new ArrayList<>(expected.values()), Arrays.asList(predicted.get(row)));
		}
		assertEquals(List.of("low", "high"), List.of(predicted.get(0)[0], predicted.get(1)[0]));
	}

	@Test
	void aStreamWithoutModelIsRefused() throws Exception {
		new LocalRepository("streaming", dir.resolve("repository").toFile()).store(new Document("no model"), "/text");
		try (InputStream in = Files.newInputStream(dir.resolve("repository/text.ioo"))) {
			Exception refused = assertThrows(IllegalArgumentException.class, () -> factory.create(in));
			assertTrue(refused.getMessage().contains("Document"), refused.getMessage());
		}
	}

	@Test
	void valueTypesConvertBothWaysAndOtherIdsAreRefused() throws Exception {
		for (int id = 1; id <= 7; id++) {
			assertEquals(id, DataTypeConverter.getOntology(DataTypeConverter.getDataType(id)));
		}
		assertEquals(List.of(DataType.NOMINAL, DataType.POLYNOMINAL),
				List.of(DataTypeConverter.getDataType(1), DataTypeConverter.getDataType(7)));
		for (int id : new int[] { 0, 8, 9, -1 }) {
			assertThrows(TypeConversionException.class, () -> DataTypeConverter.getDataType(id));
		}
	}
}
