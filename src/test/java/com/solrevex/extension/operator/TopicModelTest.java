/*
 * Builds the Mallet-based LDA operators from their operator_toolbox keys with shared settings in
 * lda(), and runs each in a process of that one operator through run(), which returns the four
 * outputs in port order. Two small corpora with no word in common, fruit and cars, go in either as
 * documents interleaved by documents() or as text rows, so a working model puts each theme in its
 * own topic. The tests check predictions and outputs, a command-line run from process XML, the
 * topic diagnostics view in the main window, renaming of old parameter keys, and the metadata
 * delivered before any run.
 */
package com.solrevex.extension.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.metadata.TopicModelMetaData;
import com.solrevex.extension.operator.text_processing.modelling.mallet.LDAModel;
import com.solrevex.extension.operator.text_processing.modelling.mallet.LDAModelMetaData;
import com.solrevex.extension.operator.text_processing.modelling.mallet.LDAPredictionModel;
import com.solrevex.gui.MainFrame;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.tools.Ontology;

/** The topic models (LDA with Mallet) of the operator toolbox, from the extension list. */
class TopicModelTest {

	/**
	 * Three four-word texts per theme; no word occurs in both arrays, which is what lets two
	 * topics split them.
	 */
	private static final String[] FRUIT = { "apple banana orange fruit", "banana orange apple juice",
			"fruit apple juice banana" };
	private static final String[] CARS = { "engine wheel motor car", "car motor engine road", "road wheel car engine" };

	/**
	 * JUnit gives each test a new directory, here holding the CSV and process XML of the
	 * command-line test.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	private static Operator lda(String key, int topics) throws Exception {
		// Every test that calls this shares 200 iterations, three top words per topic,
		// reproducible runs, priors set without heuristics and local seed 7; only the key and the
		// topic count vary.
		Operator operator = OperatorService.createOperator("operator_toolbox:" + key);
		operator.setParameter("number_of_topics", String.valueOf(topics));
		operator.setParameter("iterations", "200");
		operator.setParameter("top_words_per_topic", "3");
		operator.setParameter("reproducible", "true");
		operator.setParameter("use_alpha_heuristics", "false");
		operator.setParameter("alpha_sum", "0.1");
		operator.setParameter("use_beta_heuristics", "false");
		operator.setParameter("use_local_random_seed", "true");
		operator.setParameter("local_random_seed", "7");
		return operator;
	}

	/** Runs the operator on the input; returns the four outputs exa, top, mod, per. */
	private static List<IOObject> run(Operator operator, IOObject input) throws Exception {
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		// Only input port 0 is fed; both operator kinds take their input there.
		process.getRootOperator().getProcessInput(1).connectTo(operator.getInputPorts().getPortByIndex(0));
		// All four output ports go to results 1 to 4, so asList returns them in port order.
		for (int i = 0; i < 4; i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		return process.run(new IOContainer(input)).asList();
	}

	private static IOObjectCollection<Document> documents() {
		IOObjectCollection<Document> docs = new IOObjectCollection<>();
		// Interleaves the themes: indices 0, 2 and 4 are fruit, and 1, 3 and 5 are cars.
		for (int i = 0; i < 3; i++) {
			// Fruit documents are built from whole strings and car documents from token lists with
			// weight 1.0, so both Document constructors are used.
			Document fruit = new Document(FRUIT[i]);
			// The nominal source meta datum shows up as an attribute of the exa output, as the
			// first test checks.
			fruit.addMetaData("source", "market", Ontology.NOMINAL);
			docs.add(fruit);
			List<Token> tokens = new ArrayList<>();
			for (String word : CARS[i].split(" ")) {
				tokens.add(new Token(word, 1.0f));
			}
			Document car = new Document(tokens);
			car.addMetaData("source", "garage", Ontology.NOMINAL);
			docs.add(car);
		}
		return docs;
	}

	private static List<String> predictions(ExampleSet set) {
		// Reads the predicted label in example order, so the list lines up with the input order.
		Attribute prediction = set.getAttributes().getPredictedLabel();
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getNominalValue(prediction));
		}
		return values;
	}

	// --- one test per job ---

	@Test
	void ldaOnDocumentsFindsTheTwoTopics() throws Exception {
		List<IOObject> results = run(lda("lda_documents", 2), documents());
		ExampleSet exa = (ExampleSet) results.get(0);
		// Prints all four outputs for inspection; nothing is asserted on the printout.
		System.out.println(exa + "\n" + results.get(1) + "\n" + results.get(2) + "\n" + results.get(3));
		// With the input alternating fruit and car, the expected list repeats the first two
		// predictions three times, and the next check requires those two to differ.
		List<String> topics = predictions(exa);
		// documents alternate fruit, car
		assertEquals(List.of(topics.get(0), topics.get(1), topics.get(0), topics.get(1), topics.get(0), topics.get(1)),
				topics);
		assertNotEquals(topics.get(0), topics.get(1));
		// The id attribute is named documentid; example 1 is the first car document, hence garage.
		assertEquals("documentid", exa.getAttributes().getId().getName());
		assertEquals("garage", exa.getExample(1).getNominalValue(exa.getAttributes().get("source")));
		// The text attribute holds the document's own text.
		assertEquals(FRUIT[0], exa.getExample(0).getNominalValue(exa.getAttributes().get("text")));
		Example first = exa.getExample(0);
		// With two topics, the two confidences of a document add up to 1.
		assertEquals(1.0, first.getValue(exa.getAttributes().get("confidence(Topic_0)"))
				+ first.getValue(exa.getAttributes().get("confidence(Topic_1)")), 1e-9);
		// Six rows, matching two topics times the three top words per topic set in lda().
		assertEquals(6, ((ExampleSet) results.get(1)).size());
		LDAModel model = assertInstanceOf(LDAModel.class, results.get(2));
		assertEquals(2, model.getNumberOfTopics());
		PerformanceVector performance = (PerformanceVector) results.get(3);
		double perplexity = performance.getMainCriterion().getAverage();
		assertEquals("Perplexity", performance.getMainCriterion().getName());
		// a fitted model is far less perplexed than a guess among the 12 words
		assertTrue(perplexity > 1 && perplexity < 12, "perplexity " + perplexity);
	}

	@Test
	void ldaOnExampleSetFromTheStartDeliversAPredictionModel() throws Exception {
		// A "text" header, then the three fruit lines followed by the three car lines, not the
		// interleaved order used elsewhere.
		File csv = Files.writeString(dir.resolve("texts.csv"), "text\n" + String.join("\n", FRUIT) + "\n"
				+ String.join("\n", CARS) + "\n").toFile();
		// The process wires input 1 to port exa and sends the exa and mod outputs to results 1 and
		// 2; the topic count and iterations match lda(), but no seed value is given.
		File process = Files.writeString(dir.resolve("lda.xml"), "<process><operator class=\"process\"><process>"
				+ "<operator class=\"operator_toolbox:lda_exampleset\" name=\"LDA\">"
				+ "<parameter key=\"text_attribute\" value=\"text\"/><parameter key=\"number_of_topics\" value=\"2\"/>"
				+ "<parameter key=\"iterations\" value=\"200\"/><parameter key=\"reproducible\" value=\"true\"/>"
				+ "<parameter key=\"use_alpha_heuristics\" value=\"false\"/><parameter key=\"use_beta_heuristics\" value=\"false\"/>"
				+ "<parameter key=\"use_local_random_seed\" value=\"true\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"LDA\" to_port=\"exa\"/>"
				+ "<connect from_op=\"LDA\" from_port=\"exa\" to_port=\"result 1\"/>"
				+ "<connect from_op=\"LDA\" from_port=\"mod\" to_port=\"result 2\"/></process></operator></process>")
				.toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The run must return 0 and print its results to the UTF-8 stream, which must then name
		// the Topic_1 confidence and the two-topic model.
		assertEquals(0, Launcher.run(process, List.of(csv), new PrintStream(out, true, StandardCharsets.UTF_8)));
		String printed = out.toString(StandardCharsets.UTF_8);
		System.out.println(printed);
		assertTrue(printed.contains("confidence(Topic_1)"), printed);
		assertTrue(printed.contains("LDA Model with 2 topics"), printed);

		// the prediction model, applied to new texts, puts them with the training texts of their theme
		Operator operator = lda("lda_exampleset", 2);
		operator.setParameter("text_attribute", "text");
		// A nominal text attribute; mapString adds each line to its mapping and returns the index
		// stored as the row value.
		Attribute text = AttributeFactory.createAttribute("text", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(text);
		// Fruit and car again alternate, so trained.get(0) is a fruit topic and trained.get(1) a
		// car topic.
		for (String line : new String[] { FRUIT[0], CARS[0], FRUIT[1], CARS[1], FRUIT[2], CARS[2] }) {
			builder.addRow(new double[] { text.getMapping().mapString(line) });
		}
		List<IOObject> results = run(operator, builder.build());
		List<String> trained = predictions((ExampleSet) results.get(0));
		LDAPredictionModel model = assertInstanceOf(LDAPredictionModel.class, results.get(2));
		// A separate attribute with its own mapping, since the new set is built apart from the
		// training set.
		Attribute newText = AttributeFactory.createAttribute("text", Ontology.NOMINAL);
		ExampleSet fresh = ExampleSets.from(newText)
				.addRow(new double[] { newText.getMapping().mapString("orange juice apple") })
				.addRow(new double[] { newText.getMapping().mapString("motor road wheel") }).build();
		List<String> predicted = predictions(model.apply(fresh));
		// The text with fruit words must get the first document's topic, and the text with car
		// words the second's.
		assertEquals(List.of(trained.get(0), trained.get(1)), predicted);
	}

	@Test
	void ldaModelShowsItsTopicDiagnosticsInTheResultArea() throws Exception {
		LDAModel model = (LDAModel) run(lda("lda_documents", 2), documents()).get(2);
		// Opens the full main window; its result display is then driven on the event thread.
		MainFrame frame = Launcher.openMainWindow();
		// showResult runs inside invokeAndWait, so the view exists when the next line reads it.
		SwingUtilities.invokeAndWait(() -> frame.getResultDisplay().showResult(model, new IOContainer(model)));
		JTabbedPane views = (JTabbedPane) frame.getResultDisplay().getSelectedComponent();
		assertEquals("Topic Diagnostics", views.getTitleAt(0));
		// The diagnostics table sits in a scroll pane in the first tab.
		JTable table = (JTable) ((JScrollPane) views.getComponentAt(0)).getViewport().getView();
		assertEquals(2, table.getRowCount());
		assertEquals("topic", table.getColumnName(0));
		// Row 1 holds Topic_1, so rows follow topic number starting at 0.
		assertEquals("Topic_1", table.getValueAt(1, 0));
		// one column per diagnostic score after the topic name
		assertEquals(12, table.getColumnCount());
		// The window is disposed on the event thread as well.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	// --- rules ---

	@Test
	void oldParameterKeysAreRenamedWhenAProcessIsLoaded() throws Exception {
		// Old keys with spaces, as a loaded process may carry them.
		Process process = new Process("<process><operator class=\"process\"><process>"
				+ "<operator class=\"operator_toolbox:lda_documents\" name=\"LDA\">"
				+ "<parameter key=\"number of topics\" value=\"3\"/><parameter key=\"top words per topic\" value=\"4\"/>"
				+ "</operator></process></operator></process>");
		Operator operator = process.getOperator("LDA");
		assertEquals(3, operator.getParameterAsInt("number_of_topics"));
		assertEquals(4, operator.getParameterAsInt("top_words_per_topic"));
		// The values move to the underscore keys, and the old key is left unset.
		assertFalse(operator.getParameters().isSet("number of topics"));
	}

	@Test
	void modelMetaDataCarriesTheNumberOfTopics() throws Exception {
		// lda_documents must deliver TopicModelMetaData and lda_exampleset LDAModelMetaData; the
		// map's iteration order does not matter, since each entry is checked on its own.
		for (Map.Entry<String, Class<?>> entry : Map.<String, Class<?>> of("lda_documents", TopicModelMetaData.class,
				"lda_exampleset", LDAModelMetaData.class).entrySet()) {
			Operator operator = lda(entry.getKey(), 4);
			// Only lda_exampleset receives example set metadata on its input before
			// transformation.
			if (entry.getKey().equals("lda_exampleset")) {
				operator.getInputPorts().getPortByIndex(0).receiveMD(new ExampleSetMetaData());
			}
			operator.transformMetaData();
			Object md = operator.getOutputPorts().getPortByName("mod").getMetaData();
			assertInstanceOf(entry.getValue(), md);
			// The numTopics entry equals the topic count set in lda().
			assertEquals(4, ((com.solrevex.operator.ports.metadata.MetaData) md).getMetaData("numTopics"));
			ExampleSetMetaData exa = (ExampleSetMetaData) operator.getOutputPorts().getPortByName("exa").getMetaData();
			// With four topics numbered from 0 the last is Topic_3, and its confidence attribute
			// has role confidence_Topic_3.
			assertEquals("confidence_Topic_3", exa.getAttributeByName("confidence(Topic_3)").getRole());
		}
	}
}
