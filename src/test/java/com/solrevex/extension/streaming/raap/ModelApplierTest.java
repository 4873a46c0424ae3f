/*
 * Tests the model applier bridge the way a streaming engine uses it: a PF4J plugin manager must
 * find exactly one factory, which a static field keeps for every test, so start() has to run
 * first. One test trains a random forest in a process, stores it through a LocalRepository, opens
 * the stored file as a stream for the factory, and checks the applier's schemas and predictions
 * against the model's own apply. Another compares the printout of ModelApplierExample.run with a
 * process using apply_model run through Launcher.run, and checks its refusal of data. The last two
 * tests cover a stream without a model and the id mapping of DataTypeConverter.
 */
package com.solrevex.extension.streaming.raap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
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

	/**
	 * Two clusters far apart: four rows near (1, 1) labelled low and four near (10, 10) labelled
	 * high, so the query points 1.2, 1.0 and 9.9, 10.3 each fall clearly into one cluster.
	 */
	private static final String CSV = "x,y,kind\n1.0,1.2,low\n1.3,0.9,low\n0.8,1.1,low\n1.1,1.4,low\n"
			+ "10.0,10.2,high\n10.3,9.9,high\n9.8,10.1,high\n10.1,10.4,high\n";

	/**
	 * One temporary folder for the whole class holds the plugins folder, the repository and every
	 * written file, so a repeated file name overwrites the earlier file.
	 */
	@TempDir
	static Path dir;

	static SolreVexModelApplierFactory factory;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The assertion below needs the extension lookup to give exactly one factory, of class
		// SolreVexModelApplierFactoryImpl; anything else fails the class during setup.
		PluginManager plugins = new DefaultPluginManager(dir.resolve("plugins"));
		plugins.loadPlugins();
		plugins.startPlugins();
		List<SolreVexModelApplierFactory> factories = plugins.getExtensions(SolreVexModelApplierFactory.class);
		assertEquals(List.of(SolreVexModelApplierFactoryImpl.class), factories.stream().map(Object::getClass).toList());
		factory = factories.get(0);
	}

	private static ExampleSet data(String csv) throws Exception {
		// The nanosecond time keeps each call's file name distinct in the shared folder.
		ExampleSet exampleSet = Launcher.readCsv(file("data" + System.nanoTime() + ".csv", csv));
		exampleSet.getAttributes().setLabel(exampleSet.getAttributes().get("kind"));
		return exampleSet;
	}

	@Test
	void applierFoundThroughPluginsPredictsAsTheModelAppliedInTheHost() throws Exception {
		Process process = new Process();
		Operator learner = OperatorService.createOperator("smile:random_forest");
		learner.setParameter("number_of_trees", "10");
		learner.setParameter("minimal_leaf_size", "1");
		// A local seed makes training repeatable, which the second test needs because it trains
		// the forest twice, in two separate runs.
		learner.setParameter("use_local_random_seed", "true");
		process.getRootOperator().getSubprocess(0).addOperator(learner);
		process.getRootOperator().getProcessInput(1).connectTo(learner.getInputPorts().getPortByIndex(0));
		learner.getOutputPorts().getPortByName("model").connectTo(process.getRootOperator().getProcessResult(1));
		Model model = (Model) process.run(new IOContainer(data(CSV))).getElementAt(0);
		// Stored under /forest, the model is read back below from forest.ioo in the repository
		// folder.
		new LocalRepository("streaming", dir.resolve("repository").toFile()).store(model, "/forest");

		SolreVexModelApplier applier;
		try (InputStream in = Files.newInputStream(dir.resolve("repository/forest.ioo"))) {
			// The stream is closed as soon as create returns, so the applier must already hold
			// everything it needs.
			applier = factory.create(in);
		}
		// Only x and y are inputs; the label column kind is absent from the input schema.
		assertEquals(Map.of("x", DataType.REAL, "y", DataType.REAL), applier.getInputSchema());
		// Output order: the prediction first, then one confidence per class, low before high.
		assertEquals(List.of("prediction(kind)", "confidence(low)", "confidence(high)"),
				new ArrayList<>(applier.getOutputSchema().keySet()));
		assertEquals(List.of(DataType.NOMINAL, DataType.REAL, DataType.REAL), new ArrayList<>(applier.getOutputSchema().values()));

		// Each row gives x, then y, as plain Java values.
		List<Object[]> predicted = applier.apply(List.of(new Object[] { 1.2, 1.0 }, new Object[] { 9.9, 10.3 }));
		// The same two points go through the host's own apply; "?" leaves the label unknown.
		ExampleSet applied = model.apply(data("x,y,kind\n1.2,1.0,?\n9.9,10.3,?\n"));
		for (int row = 0; row < 2; row++) {
			Map<String, Object> expected = new LinkedHashMap<>();
			for (String name : applier.getOutputSchema().keySet()) {
				Attribute attribute = applied.getAttributes().get(name);
				// Nominal columns are compared as strings and numeric ones as doubles, matching
				// the applier's output types.
				expected.put(name, attribute.isNominal() ? applied.getExample(row).getValueAsString(attribute)
						: applied.getExample(row).getValue(attribute));
			}
			// The expected values follow the output schema's order, so both the values and their
			// positions are checked.
			assertEquals(new ArrayList<>(expected.values()), Arrays.asList(predicted.get(row)));
		}
		assertEquals(List.of("low", "high"), List.of(predicted.get(0)[0], predicted.get(1)[0]));
	}

	@Test
	void exampleFromTheStartPredictsAsApplyModelAndPrintsTheFactorysErrorForData() throws Exception {
		// Shared by both process files: set_role makes kind the label, then the seeded forest
		// trains on it.
		String learn = "<operator class='core:set_role' name='Label'><parameter key='attribute_name' value='kind'/>"
				+ "<parameter key='target_role' value='label'/></operator><operator class='smile:random_forest' name='Forest'>"
				+ "<parameter key='number_of_trees' value='10'/><parameter key='minimal_leaf_size' value='1'/>"
				+ "<parameter key='use_local_random_seed' value='true'/></operator>"
				+ "<connect from_port='input 1' to_op='Label' to_port='example set input'/>"
				+ "<connect from_op='Label' from_port='example set output' to_op='Forest' to_port='training set'/>";
		File training = file("training.csv", CSV);
		// The third point, 5.0, 6.5, lies between the clusters.
		File rows = file("rows.csv", "x,y\n1.2,1.0\n9.9,10.3\n5.0,6.5\n");
		ByteArrayOutputStream example = new ByteArrayOutputStream();
		assertEquals(0, ModelApplierExample.run(file("learn.xml", process(learn + "<connect from_op='Forest' from_port='model' to_port='result 1'/>")),
				training, rows, new PrintStream(example, true)));
		ByteArrayOutputStream applied = new ByteArrayOutputStream();
		// Training is input 1 and rows is input 2, which the process wires to the model's
		// unlabelled data port.
		assertEquals(0, Launcher.run(file("apply.xml", process(learn + "<operator class='core:apply_model' name='Apply'/>"
				+ "<connect from_op='Forest' from_port='model' to_op='Apply' to_port='model'/>"
				+ "<connect from_port='input 2' to_op='Apply' to_port='unlabelled data'/>"
				+ "<connect from_op='Apply' from_port='labelled data' to_port='result 1'/>")), List.of(training, rows), new PrintStream(applied, true)));
		// The example's first printed line is its header; \R matches any kind of line break.
		List<String> names = List.of(example.toString().split("\\R")[0].split(","));
		assertEquals(List.of("prediction(kind)", "confidence(low)", "confidence(high)"), names);
		List<List<Object>> predicted = table(example.toString(), names);
		// The apply_model printout may hold further columns such as x and y; table keeps only the
		// named ones, by header position.
		assertEquals(table(applied.toString(), names), predicted);
		assertEquals(List.of("low", "high"), List.of(predicted.get(0).get(0), predicted.get(1).get(0)));

		ByteArrayOutputStream refused = new ByteArrayOutputStream();
		// This process passes the data straight through, so no model arrives: run returns 1 and
		// prints the factory's message naming the class it got.
		assertEquals(1, ModelApplierExample.run(file("data.xml", process("<connect from_port='input 1' to_port='result 1'/>")), training, rows,
				new PrintStream(refused, true)));
		assertEquals("The stream holds no model but com.solrevex.example.set.SimpleExampleSet.", refused.toString().trim());
	}

	private static File file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	private static String process(String body) {
		return "<process version='1.0'><operator class='process' name='Process'><process>" + body + "</process></operator></process>";
	}

	/** The named columns of a printed table (a header line, then rows), row by row, numbers as numbers. */
	private static List<List<Object>> table(String printed, List<String> names) {
		// Trimming drops the final line break, so no empty row is read.
		String[] lines = printed.trim().split("\\R");
		List<String> header = List.of(lines[0].split(","));
		List<List<Object>> table = new ArrayList<>();
		for (int i = 1; i < lines.length; i++) {
			String[] cells = lines[i].split(",");
			// A name missing from the header gives index -1 and makes the lookup throw.
			table.add(names.stream().map(name -> cells[header.indexOf(name)])
					.map(cell -> cell.matches("[-0-9.E]+") ? (Object) Double.valueOf(cell) : cell).toList());
		}
		return table;
	}

	@Test
	void aStreamWithoutModelIsRefused() throws Exception {
		// A Document is stored in place of a model, as text.ioo.
		new LocalRepository("streaming", dir.resolve("repository").toFile()).store(new Document("no model"), "/text");
		try (InputStream in = Files.newInputStream(dir.resolve("repository/text.ioo"))) {
			// The factory refuses it with an IllegalArgumentException whose message names
			// Document.
			Exception refused = assertThrows(IllegalArgumentException.class, () -> factory.create(in));
			assertTrue(refused.getMessage().contains("Document"), refused.getMessage());
		}
	}

	@Test
	void valueTypesConvertBothWaysAndOtherIdsAreRefused() throws Exception {
		// Every id from 1 to 7 maps to a type and back to the same id.
		for (int id = 1; id <= 7; id++) {
			assertEquals(id, DataTypeConverter.getOntology(DataTypeConverter.getDataType(id)));
		}
		assertEquals(List.of(DataType.NOMINAL, DataType.POLYNOMINAL),
				List.of(DataTypeConverter.getDataType(1), DataTypeConverter.getDataType(7)));
		// Ids outside 1 to 7, including 0 and negatives, throw TypeConversionException.
		for (int id : new int[] { 0, 8, 9, -1 }) {
			assertThrows(TypeConversionException.class, () -> DataTypeConverter.getDataType(id));
		}
	}
}
