/*
 * Builds process XML around a Sequential network operator, runs it on a four-row training set, and
 * checks the model, its weights, the training history and the Python code each layer operator
 * generates. The network operator's subprocess chains layer operators named First and Second into
 * a sigmoid output. Training runs in an external Python interpreter chosen through a system
 * property. Each training test sets that property before running, and it is cleared after every
 * test, so no interpreter choice carries over to the next test. Layer-code tests run a layer
 * operator on its own and read the last code string of its layer list.
 */
package com.solrevex.extension.keras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.keras.general.KerasSetupTester;
import com.solrevex.extension.keras.ioobject.KerasModelIOObject;
import com.solrevex.extension.keras.ioobject.LayerListIOObject;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.scripting.python.PythonScriptRunner;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.actions.ActionResult;

/** The Keras layer operators and the Sequential network, trained with the Python that .ci/run sets up for Keras. */
class KerasTest {

	/** The Python with Keras and TensorFlow that .ci/run makes (a virtual environment of the system's python3). */
	static final String KERAS_PYTHON = System.getProperty("solrevex.test.keras_python", "/opt/solrevex-keras/bin/python");

	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		// Set before Launcher.start so anything the start writes under the user's home goes into
		// the temporary directory.
		System.setProperty("user.home", home.toString());
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@AfterEach
	void defaultPython() {
		// Restores the default interpreter, so a test that sets nothing, or expects the plain
		// python3 to fail, is not affected by an earlier test's choice.
		System.clearProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY);
	}

	/**
	 * Four rows with real inputs a and b and a real label y: small a and b give label 0, large
	 * ones give 1. This is a tiny binary problem that fits the sigmoid output and the
	 * binary_crossentropy loss.
	 */
	static ExampleSet training() {
		Attribute a = AttributeFactory.createAttribute("a", Ontology.REAL);
		Attribute b = AttributeFactory.createAttribute("b", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		// The label role marks y as the target, leaving a and b as the two inputs that match the
		// input shape (2, ).
		ExampleSetBuilder builder = ExampleSets.from(a, b, y).withRole(y, "label");
		double[][] rows = {{0.1, 0.2, 0}, {0.9, 0.8, 1}, {0.2, 0.1, 0}, {0.8, 0.9, 1}};
		for (double[] row : rows) {
			builder.addRow(row);
		}
		return builder.build();
	}

	/**
	 * A Dense layer of the given number of relu units named First, then a Dropout at rate 0.2
	 * named Second. The names matter because the other overload wires its connections by them:
	 * units 4 shows up as (None, 4) in the summary.
	 */
	static String network(String name, int units) {
		return network(name, "<operator class=\"keras:core\" name=\"First\"><parameter key=\"layer_type\" value=\"Dense\"/>"
				+ "<parameter key=\"no_units\" value=\"" + units + "\"/><parameter key=\"activation_function\" value=\"'relu'\"/></operator>"
				+ "<operator class=\"keras:core\" name=\"Second\"><parameter key=\"layer_type\" value=\"Dropout\"/><parameter key=\"rate\" value=\"0.2\"/></operator>");
	}

	/** A network of the layer operators First and Second, then a sigmoid output. */
	static String network(String name, String layers) {
		// The layers string is spliced in ahead of Out, and the fixed connections chain First to
		// Second to Out to the inner sink. Any layers string passed here must therefore contain
		// operators named exactly First and Second.
		return "<operator class=\"keras:sequential\" name=\"" + name + "\">"
				+ "<parameter key=\"input shape\" value=\"(2, )\"/><parameter key=\"loss\" value=\"binary_crossentropy\"/>"
				+ "<parameter key=\"batch size\" value=\"2\"/><parameter key=\"verbose\" value=\"0\"/>"
				+ "<enumeration key=\"callbacks\"><parameter key=\"callbacks\" value=\"ProgbarLogger(count_mode='samples')\"/></enumeration>"
				+ "<process>" + layers
				+ "<operator class=\"keras:core\" name=\"Out\"><parameter key=\"layer_type\" value=\"Dense\"/><parameter key=\"no_units\" value=\"1\"/>"
				+ "<parameter key=\"activation_function\" value=\"'sigmoid'\"/></operator>"
				+ "<connect from_op=\"First\" from_port=\"layers 1\" to_op=\"Second\" to_port=\"layers\"/>"
				+ "<connect from_op=\"Second\" from_port=\"layers 1\" to_op=\"Out\" to_port=\"layers\"/>"
				+ "<connect from_op=\"Out\" from_port=\"layers 1\" to_port=\"layers 1\"/></process></operator>";
	}

	/**
	 * Port names refer to the root process: "input n" is the nth object of the IOContainer given
	 * to run, and "result n" is the nth element of the returned container.
	 */
	static Process process(String operators, String connections) throws Exception {
		return new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>" + operators
				+ connections + "</process></operator></process>");
	}

	@Test
	void sequentialTrainsDenseAndDropoutForOneEpoch() throws Exception {
		System.setProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY, KERAS_PYTHON);
		// Results 1 to 4 receive model, weights, history and example set, which the assertions
		// below read at indices 0 to 3.
		Process process = process(network("Seq", 4), "<connect from_port=\"input 1\" to_op=\"Seq\" to_port=\"training set\"/>"
				+ "<connect from_op=\"Seq\" from_port=\"model\" to_port=\"result 1\"/><connect from_op=\"Seq\" from_port=\"weights\" to_port=\"result 2\"/>"
				+ "<connect from_op=\"Seq\" from_port=\"history\" to_port=\"result 3\"/><connect from_op=\"Seq\" from_port=\"example set\" to_port=\"result 4\"/>");
		IOContainer results = process.run(new IOContainer(training()));
		KerasModelIOObject model = (KerasModelIOObject) results.getElementAt(0);
		// The summary is passed as the failure message so a failed check shows what the summary
		// held.
		assertTrue(model.getModelSummary().contains("dropout"), model.getModelSummary());
		// A non-empty model file shows the trained model came back from the Python side.
		assertTrue(model.getFile().getLength() > 0);
		IOObjectCollection<?> weights = (IOObjectCollection<?>) results.getElementAt(1);
		// The Dropout layer has no weights, so only First and Out count here.
		assertEquals(4, weights.size()); // kernel and bias of both dense layers
		ExampleSet history = (ExampleSet) results.getElementAt(2);
		// No epochs parameter is set, and the history holds one row per epoch, so a single row is
		// expected.
		assertEquals(1, history.size());
		assertNotNull(history.getAttributes().get("loss"));
		// The training set passes through with all four rows.
		assertEquals(4, ((ExampleSet) results.getElementAt(3)).size());

		// Takes the first renderer registered for the model and builds its component; text() then
		// gathers every text area in that component tree.
		Component view = RendererService.getRenderers(model).get(0).getVisualizationComponent(model, results);
		assertTrue(text(view).contains("dense"));
	}

	/**
	 * Depth-first: a JTextArea gives its text and is not descended into, any other Container
	 * concatenates its children's text, and a leaf that is neither gives the empty string.
	 */
	private static String text(Component component) {
		if (component instanceof JTextArea) {
			return ((JTextArea) component).getText();
		}
		StringBuilder b = new StringBuilder();
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				b.append(text(child));
			}
		}
		return b.toString();
	}

	@Test
	void twoSequentialsKeepTheirOwnLayers() throws Exception {
		System.setProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY, KERAS_PYTHON);
		// Both networks use the names First, Second and Out. The widths 3 and 5 in the two
		// summaries show that each model was built from its own subprocess's layers.
		Process process = process(network("A", 3) + network("B", 5),
				"<connect from_port=\"input 1\" to_op=\"A\" to_port=\"training set\"/><connect from_port=\"input 2\" to_op=\"B\" to_port=\"training set\"/>"
						+ "<connect from_op=\"A\" from_port=\"model\" to_port=\"result 1\"/><connect from_op=\"B\" from_port=\"model\" to_port=\"result 2\"/>");
		// Two copies of the training set, one on input 1 for A and one on input 2 for B.
		IOContainer results = process.run(new IOContainer(training(), training()));
		assertTrue(((KerasModelIOObject) results.getElementAt(0)).getModelSummary().contains("(None, 3)"));
		assertTrue(((KerasModelIOObject) results.getElementAt(1)).getModelSummary().contains("(None, 5)"));
	}

	@Test
	void aFailingTrainingIsTheOperatorsError() throws Exception {
		// the system's python3 has no Keras
		System.setProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY, "/usr/bin/python3");
		Process process = process(network("Seq", 4), "<connect from_port=\"input 1\" to_op=\"Seq\" to_port=\"training set\"/>"
				+ "<connect from_op=\"Seq\" from_port=\"model\" to_port=\"result 1\"/>");
		// A failed external training must surface as a UserError with this identifier, keeping the
		// underlying error as its cause.
		UserError error = assertThrows(UserError.class, () -> process.run(new IOContainer(training())));
		assertEquals("keras.training_failed", error.getErrorIdentifier());
		assertTrue(error.getCause().getMessage().contains("keras"), error.getCause().getMessage());
	}

	@Test
	void aDivergedTrainingKeepsEveryEpochOfItsHistory() throws Exception {
		System.setProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY, KERAS_PYTHON);
		// so large a learning rate that the loss and the weights are nan from the first epoch (linear layers: no relu
		// that the first step could silence)
		String linear = "<operator class=\"keras:core\" name=\"First\"><parameter key=\"layer_type\" value=\"Dense\"/>"
				+ "<parameter key=\"no_units\" value=\"4\"/></operator>";
		// The replace runs on the network XML before process() wraps it, and "<process>" occurs
		// once in it. The optimizer, a learning rate of 1e30 and 3 epochs therefore land on the
		// sequential operator, just ahead of its subprocess.
		Process process = process(network("Seq", linear + linear.replace("First", "Second")).replace("<process>", "<parameter key=\"optimizer\" value=\"SGD\"/>"
				+ "<parameter key=\"learning rate\" value=\"1e30\"/><parameter key=\"epochs\" value=\"3\"/><process>"),
				"<connect from_port=\"input 1\" to_op=\"Seq\" to_port=\"training set\"/>"
						+ "<connect from_op=\"Seq\" from_port=\"weights\" to_port=\"result 1\"/><connect from_op=\"Seq\" from_port=\"history\" to_port=\"result 2\"/>");
		IOContainer results = process.run(new IOContainer(training()));
		// Three Dense layers (First, Second, Out), each with a kernel and a bias, give six weight
		// objects, even though their values have diverged.
		assertEquals(6, ((IOObjectCollection<?>) results.getElementAt(0)).size());
		ExampleSet history = (ExampleSet) results.getElementAt(1);
		// All three epochs are kept in the history; the run does not stop at the first NaN loss.
		assertEquals(3, history.size());
		assertTrue(Double.isNaN(history.getExample(0).getValue(history.getAttributes().get("loss"))));
	}

	@Test
	void everyLayerTypeCarriesItsParameterValues() throws Exception {
		// Each key names a layer operator class keras:key. The process is run for every choice of
		// that operator's layer_type, and each generated code string must not contain the text
		// var_.
		for (String key : new String[] {"advanced_activation", "conv", "core", "embedding", "locally_connected", "noise",
				"normalization", "pooling", "recurrent"}) {
			// first layers (but a normalization) and layers after a Dense layer
			for (Process process : key.equals("normalization") ? List.of(layer(key, true)) : List.of(layer(key, false), layer(key, true))) {
				// Operators without a layer_type parameter give null here; the inner loop then
				// runs once with null and sets nothing.
				ParameterTypeCategory layerType = (ParameterTypeCategory) process.getOperator("L").getParameterType("layer_type");
				for (String type : layerType == null ? new String[] {null} : layerType.getValues()) {
					if (type != null) {
						process.getOperator("L").setParameter("layer_type", type);
					}
					// code() runs the whole process again, so each layer type set on the same
					// process object is generated in turn.
					String code = code(process);
					assertFalse(code.contains("var_"), key + " " + type + ": " + code);
				}
			}
		}
		// First is left unconnected, so L is the first layer of its own list and its code carries
		// input_shape; (1, ) is what the operator produces here with no input shape set.
		Process dense = layer("core", false);
		dense.getOperator("L").setParameter("no_units", "7");
		dense.getOperator("L").setParameter("use_bias", "false");
		// The string "false" for use_bias is written as Python's False, right after the
		// activation.
		assertTrue(code(dense).startsWith("Dense(7, input_shape=(1, ), activation='linear', use_bias=False"), code(dense));
		Process repeat = layer("core", true);
		repeat.getOperator("L").setParameter("layer_type", "RepeatVector");
		repeat.getOperator("L").setParameter("n", "3");
		// After a Dense layer, RepeatVector's code holds only n, with no input_shape.
		assertEquals("RepeatVector(3)", code(repeat));
	}

	/**
	 * A Dense named First plus the layer L under test. When afterDense is false, First is not
	 * connected to L, so L starts its own list. L's output is always result 1.
	 */
	private static Process layer(String key, boolean afterDense) throws Exception {
		return process("<operator class=\"keras:core\" name=\"First\"/><operator class=\"keras:" + key + "\" name=\"L\"/>",
				(afterDense ? "<connect from_op=\"First\" from_port=\"layers 1\" to_op=\"L\" to_port=\"layers\"/>" : "")
						+ "<connect from_op=\"L\" from_port=\"layers 1\" to_port=\"result 1\"/>");
	}

	/**
	 * Runs with no inputs. The last string of the layer list is the code of the last layer, which
	 * is L.
	 */
	private static String code(Process process) throws Exception {
		List<String> layers = ((LayerListIOObject) process.run().getElementAt(0)).getLayers();
		return layers.get(layers.size() - 1);
	}

	@Test
	void recurrentLayersTrain() throws Exception {
		Process gru = layer("recurrent", true);
		gru.getOperator("L").setParameter("layer_type", "GRU");
		// L follows a Dense layer, so the code opens with the units and no input_shape; 32 is the
		// unit count when no_units is not set.
		assertTrue(code(gru).startsWith("GRU(32, activation='tanh', recurrent_activation='sigmoid', use_bias=True"), code(gru));
		// the two columns as a sequence of two steps
		System.setProperty(PythonScriptRunner.PROPERTY_PYTHON_BINARY, KERAS_PYTHON);
		// Reshape to (2, 1) turns the inputs a and b into a sequence of two steps with one feature
		// each, the 3-D input a recurrent layer needs. Second only sets no_units, so its layer
		// type is the operator's default.
		Process process = process(network("Seq", "<operator class=\"keras:core\" name=\"First\"><parameter key=\"layer_type\" value=\"Reshape\"/>"
				+ "<parameter key=\"target_shape\" value=\"(2, 1)\"/></operator><operator class=\"keras:recurrent\" name=\"Second\">"
				+ "<parameter key=\"no_units\" value=\"3\"/></operator>"), "<connect from_port=\"input 1\" to_op=\"Seq\" to_port=\"training set\"/>"
				+ "<connect from_op=\"Seq\" from_port=\"model\" to_port=\"result 1\"/>");
		String summary = ((KerasModelIOObject) process.run(new IOContainer(training())).getElementAt(0)).getModelSummary();
		// simple_rnn shows the default recurrent type that was used, and (None, 3) is that layer's
		// output with three units.
		assertTrue(summary.contains("simple_rnn") && summary.contains("(None, 3)"), summary);
	}

	@Test
	void setupTesterNeedsKeras() {
		// The tester is given an interpreter path and reports success only for one that has Keras.
		// For the plain python3 it fails with Python's ModuleNotFoundError in the message.
		ActionResult keras = KerasSetupTester.INSTANCE.scriptingSetupTest(KERAS_PYTHON);
		assertEquals(ActionResult.Result.SUCCESS, keras.getResult(), keras.getMessage());
		ActionResult plain = KerasSetupTester.INSTANCE.scriptingSetupTest("/usr/bin/python3");
		assertEquals(ActionResult.Result.FAILURE, plain.getResult());
		assertTrue(plain.getMessage().contains("ModuleNotFoundError"), plain.getMessage());
	}
}
