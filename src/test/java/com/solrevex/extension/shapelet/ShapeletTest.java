/*
 * Builds small processes in code from shapelet operators created by key, and runs them on series
 * built in memory. series makes a one-column REAL example set and add creates, configures and
 * inserts an operator. Each test wires ports between the root's process inputs, the operators and
 * the root's results, then asserts on the returned objects, the raised UserError or the port's
 * metadata errors. Result indexes follow the process result ports: getProcessResult(1) is element
 * 0, and so on.
 */
package com.solrevex.extension.shapelet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.shapelet.ioobject.Shapelet;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.Ontology;

/** The shapelet operators, created from the extension list and run in a process. */
class ShapeletTest {

	@BeforeAll
	static void start() throws Exception {
		// Loads the extensions so that OperatorService can create the shapelet: operators.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/**
	 * One REAL column x, with one row per value in the given order.
	 */
	private static ExampleSet series(double... values) {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(x);
		for (double v : values) {
			builder.addRow(new double[] { v });
		}
		return builder.build();
	}

	/**
	 * parameters come as key, value pairs and are read two at a time. The operator key gets the
	 * "shapelet:" prefix.
	 */
	private static Operator add(ExecutionUnit unit, String key, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator("shapelet:" + key);
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		unit.addOperator(operator);
		return operator;
	}

	@Test
	void searchspaceTransformationAndModelTable() throws Exception {
		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		// A fixed local seed makes the choice of 3 candidates repeatable.
		Operator search = add(main, "create_searchspace", "number_of_shapelet_candidates", "3",
				"use_local_random_seed", "true", "local_random_seed", "7");
		Operator transform = add(main, "shapelet_transformation");
		Operator toTable = add(main, "shapelet_model_to_example_set", "add_ID", "true");
		process.getRootOperator().getProcessInput(1).connectTo(search.getInputPorts().getPortByName("collection"));
		search.getOutputPorts().getPortByName("original collection").connectTo(transform.getInputPorts().getPortByName("collection"));
		search.getOutputPorts().getPortByName("shapelet model").connectTo(transform.getInputPorts().getPortByName("shapelet model"));
		transform.getOutputPorts().getPortByName("feature vector").connectTo(process.getRootOperator().getProcessResult(1));
		// The model passes on from the transformation to the table operator; its original output
		// becomes result 3, read back as element 2.
		transform.getOutputPorts().getPortByName("original shapelet model").connectTo(toTable.getInputPorts().getPortByName("shapelet model"));
		toTable.getOutputPorts().getPortByName("example set").connectTo(process.getRootOperator().getProcessResult(2));
		toTable.getOutputPorts().getPortByName("original").connectTo(process.getRootOperator().getProcessResult(3));

		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<>(
				List.of(series(1, 5, 2, 8, 3), series(9, 4, 7, 1, 6)));
		// Two series of 5 values, so the feature vector has one row per series.
		IOContainer results = process.run(new IOContainer(collection));

		ExampleSet features = (ExampleSet) results.getElementAt(0);
		ShapeletModel model = (ShapeletModel) results.getElementAt(2);
		assertEquals(3, model.size());
		assertEquals(2, features.size());
		// id plus minimum distance and its position per shapelet
		assertEquals(1 + 2 * 3, features.getAttributes().allSize());
		for (String key : model.keys()) {
			Shapelet shapelet = model.getShapelet(key);
			// Each key names the series it was cut from by its ID; the regex pulls that number out
			// to pick the example row.
			int series = Integer.parseInt(key.replaceAll(".*ID: (\\d+) .*", "$1"));
			Attribute distance = findStartingWith(features, "Minimum(", key);
			// a shapelet cut from a series has distance 0 to that series, at its start position
			assertEquals(0.0, features.getExample(series).getValue(distance), 1e-12);
			Attribute position = findStartingWith(features, "Position Minimum(", key);
			assertEquals(shapelet.getStartPosition(), features.getExample(series).getValue(position), 1e-12);
		}
		ExampleSet table = (ExampleSet) results.getElementAt(1);
		// The model table has one more column than there are shapelets in the model.
		assertEquals(1 + 3, table.getAttributes().allSize());
	}

	/**
	 * Both the prefix and the " of key" ending must match to pick one attribute among those of all
	 * shapelets. If none matches, the test fails with an AssertionError.
	 */
	private static Attribute findStartingWith(ExampleSet set, String prefix, String key) {
		for (Attribute a : set.getAttributes()) {
			if (a.getName().startsWith(prefix) && a.getName().endsWith(" of " + key)) {
				return a;
			}
		}
		throw new AssertionError("no attribute " + prefix + "... of " + key);
	}

	@Test
	void selectShapeletsKeepsTopWeighted() throws Exception {
		ShapeletModel model = new ShapeletModel();
		model.addShapelet("x", "0", 0, 2, List.of(1.0, 2.0));
		model.addShapelet("x", "1", 1, 2, List.of(3.0, 4.0));
		String low = Shapelet.getKey("x", "0", 0, 2);
		String high = Shapelet.getKey("x", "1", 1, 2);
		AttributeWeights weights = new AttributeWeights();
		// Weights are named after the feature attributes, so with TOP_K and k=1 only the shapelet
		// weighted 0.9 over 0.1 is kept.
		weights.setWeight("Minimum(squared euclidean) of " + low, 0.1);
		weights.setWeight("Minimum(squared euclidean) of " + high, 0.9);

		Process process = new Process();
		Operator select = add(process.getRootOperator().getSubprocess(0), "select_shapelets", "selection_type", "TOP_K", "k", "1");
		process.getRootOperator().getProcessInput(1).connectTo(select.getInputPorts().getPortByName("shapelet model"));
		process.getRootOperator().getProcessInput(2).connectTo(select.getInputPorts().getPortByName("weights"));
		select.getOutputPorts().getPortByName("selected shapelet model").connectTo(process.getRootOperator().getProcessResult(1));
		ShapeletModel selected = (ShapeletModel) process.run(new IOContainer(model, weights)).getElementAt(0);
		// keys() is copied into an ArrayList so equals compares by content and order, whatever
		// collection it returns.
		assertEquals(new ArrayList<>(List.of(high)), new ArrayList<>(selected.keys()));
	}

	/** Each weight name gives its shapelet key, also where the attribute name holds a parenthesis; a name with two keys is refused. */
	@Test
	void selectShapeletsReadsTheKeyOfEachWeightName() throws Exception {
		ShapeletModel model = new ShapeletModel();
		model.addShapelet("temp(C)", "0", 0, 2, List.of(1.0, 2.0));
		model.addShapelet("temp(C)", "1", 1, 2, List.of(3.0, 4.0));
		String first = Shapelet.getKey("temp(C)", "0", 0, 2);
		String second = Shapelet.getKey("temp(C)", "1", 1, 2);
		AttributeWeights weights = new AttributeWeights();
		weights.setWeight("Minimum(squared euclidean) of " + first, 0.9);
		// Only the first key has a weight, and it is kept at k=1 even though "temp(C)" holds a
		// parenthesis.
		assertEquals(new ArrayList<>(List.of(first)), new ArrayList<>(select(model, weights).keys()));

		AttributeWeights combined = new AttributeWeights();
		// One weight name joining two keys with " - " must be refused with the identifier checked
		// below.
		combined.setWeight("Minimum(squared euclidean) of " + first + " - " + second, 0.9);
		UserError error = assertThrows(UserError.class, () -> select(model, combined));
		assertEquals("shapelet_extension.shapelet.more_than_one_shapelet_key_in_weight_name", error.getErrorIdentifier());
	}

	/**
	 * Same wiring as in selectShapeletsKeepsTopWeighted: model on input 1, weights on input 2,
	 * selected model as the only result.
	 */
	private static ShapeletModel select(ShapeletModel model, AttributeWeights weights) throws Exception {
		Process process = new Process();
		Operator select = add(process.getRootOperator().getSubprocess(0), "select_shapelets", "selection_type", "TOP_K", "k", "1");
		process.getRootOperator().getProcessInput(1).connectTo(select.getInputPorts().getPortByName("shapelet model"));
		process.getRootOperator().getProcessInput(2).connectTo(select.getInputPorts().getPortByName("weights"));
		select.getOutputPorts().getPortByName("selected shapelet model").connectTo(process.getRootOperator().getProcessResult(1));
		return (ShapeletModel) process.run(new IOContainer(model, weights)).getElementAt(0);
	}

	@Test
	void moreCandidatesThanCombinationsIsAUserError() throws Exception {
		Process process = new Process();
		Operator search = add(process.getRootOperator().getSubprocess(0), "create_searchspace", "number_of_shapelet_candidates", "100");
		process.getRootOperator().getProcessInput(1).connectTo(search.getInputPorts().getPortByName("collection"));
		// The message gives 6 distinct candidates for a series of three values, so asking for 100
		// is refused before any search.
		UserError error = assertThrows(UserError.class,
				() -> process.run(new IOContainer(new IOObjectCollection<>(List.of(series(1, 2, 3))))));
		assertEquals("100 candidates are asked for, but the data allow only 6 distinct ones: lower the number of shapelet "
				+ "candidates.", error.getMessage());
	}

	/** A series of 50000 rows allows far more distinct candidates than an int product can count. */
	@Test
	void aLongSeriesGivesItsCandidates() throws Exception {
		Process process = new Process();
		Operator search = add(process.getRootOperator().getSubprocess(0), "create_searchspace", "number_of_shapelet_candidates", "2");
		process.getRootOperator().getProcessInput(1).connectTo(search.getInputPorts().getPortByName("collection"));
		search.getOutputPorts().getPortByName("shapelet model").connectTo(process.getRootOperator().getProcessResult(1));
		// new double[50000] is all zeros; asking for 2 candidates must still return exactly 2
		// shapelets.
		ShapeletModel model = (ShapeletModel) process.run(new IOContainer(new IOObjectCollection<>(List.of(series(new double[50000])))))
				.getElementAt(0);
		assertEquals(2, model.size());
	}

	/** The check on the selected attributes follows the data: one that is gone raises no error at the next checks. */
	@Test
	void searchspaceChecksOnlyTheCurrentAttributes() throws Exception {
		Process process = new Process();
		Operator search = add(process.getRootOperator().getSubprocess(0), "create_searchspace");
		InputPort collection = search.getInputPorts().getPortByName("collection");
		process.getRootOperator().getProcessInput(1).connectTo(collection);
		// Metadata with attribute a, then with b, transformed after each, so the search would
		// still hold a selection made from the a metadata.
		collection.receiveMD(new CollectionMetaData(new ExampleSetMetaData(List.of(new AttributeMetaData("a", Ontology.REAL)))));
		search.transformMetaData();
		collection.receiveMD(new CollectionMetaData(new ExampleSetMetaData(List.of(new AttributeMetaData("b", Ontology.REAL)))));
		search.transformMetaData();
		// After the errors are cleared, a third transform must add none, showing that the check
		// used only b. The port ends up with 3 preconditions.
		collection.clear(Port.CLEAR_METADATA_ERRORS);
		search.transformMetaData();
		assertEquals(List.of(), collection.getErrors());
		assertEquals(3, collection.getAllPreconditions().size());
	}
}
