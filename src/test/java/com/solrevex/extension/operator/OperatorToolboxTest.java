/*
 * Tests the toolbox's operators by creating each one from its "operator_toolbox:" key, wiring it
 * into a Process and reading the named outputs; a few models are also used directly. The static
 * helpers data, operator, run, ports, column, tokens and split are shared with the forest test in
 * the same package. run attaches the operator to the root subprocess and maps the inputs to
 * process inputs and the named outputs to process results, so the returned list follows the ports
 * argument. Tests that need process state afterwards, such as macros or the object cache, pass
 * their own Process.
 */
package com.solrevex.extension.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.operator.blending.ReplaceRareValuesModel;
import com.solrevex.extension.operator.blending.WeightOfEvidenceModel;
import com.solrevex.extension.operator.text_processing.modelling.DictionaryBasedSentimentModel;
import com.solrevex.extension.operator.text_processing.modelling.sentiment.connections.FendedexConfigurator;
import com.solrevex.extension.operator.text_processing.modelling.sentiment.connections.FendedexConnectionHandler;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.tools.Ontology;

/** The operator toolbox's operators, created from the extension list and run in processes, and its models. */
class OperatorToolboxTest {

	/**
	 * Runs once for the class, before any test creates an operator or a process.
	 */
	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** An example set from column names (a trailing ":n" makes a nominal, ":b" a binominal column) and rows. */
	static ExampleSet data(String columns, Object[]... rows) {
		List<Attribute> attributes = new ArrayList<>();
		// Each column spec is split at ':'; with no suffix the column is real, with suffix b it is
		// binominal, and any other suffix makes it nominal, so "label:b" is binominal and "name:n"
		// nominal.
		for (String column : columns.split(",")) {
			String[] parts = column.split(":");
			int type = parts.length == 1 ? Ontology.REAL : parts[1].equals("b") ? Ontology.BINOMINAL : Ontology.NOMINAL;
			attributes.add(AttributeFactory.createAttribute(parts[0], type));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (Object[] row : rows) {
			double[] values = new double[row.length];
			for (int i = 0; i < row.length; i++) {
				// Cells become doubles in column order: null becomes NaN, which column shows as
				// "?"; a string is added to that column's nominal mapping and stored as its index;
				// a number is stored as its double value.
				values[i] = row[i] == null ? Double.NaN
						: row[i] instanceof String s ? attributes.get(i).getMapping().mapString(s) : ((Number) row[i]).doubleValue();
			}
			builder.addRow(values);
		}
		return builder.build();
	}

	static Operator operator(String key, String... parameters) throws Exception {
		// The extension's namespace is prefixed here, so tests pass the bare operator key.
		Operator operator = OperatorService.createOperator("operator_toolbox:" + key);
		// Parameters come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/** Runs the operator in a process with the inputs on its first input ports; returns the named outputs. */
	static List<IOObject> run(Process process, Operator operator, String[] outputs, IOObject... inputs) throws Exception {
		// Only the root's first subprocess is used, and process inputs and results are numbered
		// from 1, so input i feeds operator port index i and output name i goes to result i + 1.
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		for (int i = 0; i < outputs.length; i++) {
			operator.getOutputPorts().getPortByName(outputs[i]).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		// The IOContainer hands the inputs to the process in argument order, and asList returns
		// the connected results in the order of outputs.
		return process.run(new IOContainer(inputs)).asList();
	}

	static List<IOObject> run(Operator operator, String[] outputs, IOObject... inputs) throws Exception {
		// Uses a fresh Process for tests that need nothing from it after the run.
		return run(new Process(), operator, outputs, inputs);
	}

	static String[] ports(String... names) {
		// Lets call sites give the output port names as a separate argument ahead of the varargs
		// inputs.
		return names;
	}

	static List<String> column(ExampleSet set, String name) {
		// Reads a column as display strings, one per example in order; as the expectations show, a
		// missing value reads "?" and a whole real number reads without ".0".
		Attribute attribute = set.getAttributes().get(name);
		List<String> values = new ArrayList<>();
		for (Example example : set) {
			values.add(example.getValueAsString(attribute));
		}
		return values;
	}

	static Document tokens(String... words) {
		List<Token> tokens = new ArrayList<>();
		for (String word : words) {
			// Each word becomes a token of weight 1 in a single document.
			tokens.add(new Token(word, 1));
		}
		return new Document(tokens);
	}

	// --- jobs ---

	@Test
	void macrosFromTheSourceOfAnObjectAndFromAnExampleSet() throws Exception {
		ExampleSet set = data("name:n,value:n", new Object[] { "alpha", "1" }, new Object[] { "beta", "two" });
		set.setSource("my data");
		Process process = new Process();
		// The macro is read from the process passed in, which is why this test supplies its own
		// Process.
		run(process, operator("get_source_of_object_as_macro", "macro name", "src"), ports("through"), set);
		assertEquals("my data", process.getMacroHandler().getMacro("src"));

		process = new Process();
		// No outputs are connected, so the run is only for its side effect: each row sets the
		// macro named in the name column to its value, alpha to 1 and beta to two.
		run(process, operator("set_macros_from_example_set", "Macro name column", "name", "Value column", "value"),
				ports(), set);
		assertEquals("1", process.getMacroHandler().getMacro("alpha"));
		assertEquals("two", process.getMacroHandler().getMacro("beta"));
	}

	@Test
	void exampleSetFromCsvTextGuessesTypes() throws Exception {
		// The text is a header a;b and three rows; a holds 1.5, 2 and 3 and is typed numerical,
		// while b holds text and is typed nominal.
		ExampleSet set = (ExampleSet) run(operator("create_example_set_from_doc", "Input Csv", "a;b\n1.5;x\n2;y\n3",
				"Column Separator", ";"), ports("output")).get(0);
		assertEquals(3, set.size());
		assertTrue(set.getAttributes().get("a").isNumerical());
		assertTrue(set.getAttributes().get("b").isNominal());
		assertEquals(List.of("1.5", "2", "3"), column(set, "a"));
		// the short last row has no b
		assertEquals(List.of("x", "y", "?"), column(set, "b"));
	}

	@Test
	void exampleSetFromCsvTextReportsARowLongerThanTheHeader() throws Exception {
		OperatorException error = assertThrows(OperatorException.class, () -> run(operator("create_example_set_from_doc",
				"Input Csv", "a;b\n1;x\n2;y;z", "Column Separator", ";"), ports("output")));
		// Rows are counted from 1 after the header, so "2;y;z", with three cells against two
		// header names, is row 2.
		assertEquals("Row 2 has more cells than the header line.", error.getMessage());
	}

	@Test
	void sentimentLearnedFromADictionaryAndAppliedToDocuments() throws Exception {
		ExampleSet dictionary = data("word:n,score", new Object[] { "good", 2 }, new Object[] { "bad", -1.5 });
		Operator learner = operator("dictionary_based_sentiment_learner", "Key Attribute", "word", "Value Attribute", "score");
		Operator apply = operator("apply_dictionary_based_sentiment");
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(learner);
		process.getRootOperator().getSubprocess(0).addOperator(apply);
		// Process input 1 feeds the learner's dictionary and input 2 the documents, so the
		// IOContainer must list the dictionary first.
		process.getRootOperator().getProcessInput(1).connectTo(learner.getInputPorts().getPortByName("exa"));
		process.getRootOperator().getProcessInput(2).connectTo(apply.getInputPorts().getPortByName("doc"));
		// The learned model goes straight from the learner to the applier.
		learner.getOutputPorts().getPortByName("mod").connectTo(apply.getInputPorts().getPortByName("mod"));
		apply.getOutputPorts().getPortByName("res").connectTo(process.getRootOperator().getProcessResult(1));
		IOObjectCollection<Document> docs = new IOObjectCollection<>(
				List.of(tokens("good", "bad", "movie"), tokens("good", "good")));
		ExampleSet result = (ExampleSet) process.run(new IOContainer(dictionary, docs)).getElementAt(0);
		// Scores are dictionary sums: good 2 plus bad -1.5 gives 0.5, with positivity 2,
		// negativity -1.5 and "movie" as the one uncovered token; good good gives 4.
		assertEquals(List.of("good bad movie", "good good"), column(result, "Text"));
		assertEquals(List.of("0.5", "4"), column(result, "Score"));
		assertEquals(List.of("2", "4"), column(result, "Positivity"));
		assertEquals(List.of("-1.5", "0"), column(result, "Negativity"));
		assertEquals(List.of("1", "0"), column(result, "Uncovered Tokens"));
	}

	@Test
	void documentSentimentModelWithNegationsIntensifiersAndMetaData() throws Exception {
		DictionaryBasedSentimentModel model = new DictionaryBasedSentimentModel();
		ExampleSet dictionary = data("word:n,score", new Object[] { "good", 2 }, new Object[] { "bad", -1 });
		model.learn(dictionary, dictionary.getAttributes().get("word"), dictionary.getAttributes().get("score"));
		ExampleSet negations = data("word:n", new Object[] { "not" });
		model.addNegations(negations, negations.getAttributes().get("word"), null);
		// With a window size of 1, a negation reaches only the token right after it.
		model.setNegationWindowSize(1);
		ExampleSet intensifiers = data("word:n,strength", new Object[] { "very", 2 });
		model.addIntensities(intensifiers, intensifiers.getAttributes().get("word"), intensifiers.getAttributes().get("strength"));
		Document first = tokens("not", "good", "but", "bad");
		first.addMetaData("id", 7, Ontology.INTEGER);
		Document second = tokens("very", "good");
		second.addMetaData("id", 8, Ontology.INTEGER);
		ExampleSet result = model.applyOnDocuments(new IOObjectCollection<>(List.of(first, second)));
		// "not" flips "good" (window 1) but not "bad"; "very" doubles "good"
		assertEquals(List.of("-3", "4"), column(result, "Score"));
		// The flipped "good" counts as negative, so the first document has two negative tokens and
		// no positive ones; "not" and "but" are uncovered, as is "very" in the second document.
		assertEquals(List.of("0", "1"), column(result, "Positive Tokens"));
		assertEquals(List.of("2", "0"), column(result, "Negative Tokens"));
		assertEquals(List.of("2", "1"), column(result, "Uncovered Tokens"));
		// Each document's "id" metadata becomes a column of its own next to the scores.
		assertEquals(List.of("7", "8"), column(result, "id"));
		// The scoring string lists each token's contribution, here "good" at -2.00 together with
		// the negation that caused it.
		assertTrue(column(result, "Scoring String").get(0).startsWith("good (-2.00 NegationToken: not)"));
	}

	@Test
	void splitDocumentIntoCollectionAndTokens() throws Exception {
		// Splitting "a,b,,c" at "," keeps the empty piece, giving four documents and four Token
		// rows.
		List<IOObject> out = run(operator("split_document_into_collection", "split_string", ","),
				ports("collection", "example set"), new Document("a,b,,c"));
		IOObjectCollection<?> collection = (IOObjectCollection<?>) out.get(0);
		assertEquals(4, collection.size());
		assertEquals("c", ((Document) collection.get(3)).getTokenText());
		assertEquals(List.of("a", "b", "", "c"), column((ExampleSet) out.get(1), "Token"));
	}

	@Test
	void decisionTreePathOfEachExample() throws Exception {
		// x <= 5 leads to a y split at 5 and x > 5 to a leaf, so (3,1) and (3,9) each take two
		// conditions and (8,1) stops after one.
		ExampleSet set = data("x,y", new Object[] { 3, 1 }, new Object[] { 3, 9 }, new Object[] { 8, 1 });
		Tree root = new Tree(set);
		Tree small = new Tree(set);
		Tree smallLow = new Tree(set);
		smallLow.setLeaf("a");
		Tree smallHigh = new Tree(set);
		smallHigh.setLeaf("b");
		small.addChild(smallLow, split("y", false, 5));
		small.addChild(smallHigh, split("y", true, 5));
		Tree big = new Tree(set);
		big.setLeaf("b");
		root.addChild(small, split("x", false, 5));
		root.addChild(big, split("x", true, 5));
		// The model comes first and the set second, matching the operator's input port order.
		List<IOObject> out = run(operator("get_decision_tree_path"), ports("exa"), new TreeModel(set, root), set);
		ExampleSet result = (ExampleSet) out.get(0);
		// Conditions along a path are joined with " & " and print their threshold as a double,
		// hence 5.0.
		assertEquals(List.of("x <= 5.0 & y <= 5.0", "x <= 5.0 & y > 5.0", "x > 5.0"), column(result, "Path"));
		// The Path column carries the special role "path".
		assertEquals("path", result.getAttributes().getRole(result.getAttributes().get("Path")).getSpecialName());
	}

	static SplitCondition split(String attribute, boolean greater, double value) {
		// The false branch tests <= and the true branch >, so a value equal to the threshold goes
		// to the false side, and NaN, failing both comparisons, matches neither; the threshold is
		// a double, so toString prints 5 as 5.0.
		return new SplitCondition() {

			@Override
			public String getAttributeName() {
				return attribute;
			}

			@Override
			public boolean test(Example example) {
				double v = example.getValue(example.getAttributes().get(attribute));
				return greater ? v > value : v <= value;
			}

			@Override
			public String toString() {
				return attribute + (greater ? " > " : " <= ") + value;
			}
		};
	}

	@Test
	void groupIntoCollectionByAValue() throws Exception {
		ExampleSet set = data("g:n,v", new Object[] { "a", 1 }, new Object[] { "b", 2 }, new Object[] { "a", 3 });
		List<IOObject> out = run(operator("group_into_collection", "group_by_attribute", "g"), ports("col"), set);
		IOObjectCollection<?> groups = (IOObjectCollection<?>) out.get(0);
		List<String> found = new ArrayList<>();
		for (IOObject group : groups.getObjects()) {
			ExampleSet g = (ExampleSet) group;
			found.add(column(g, "g").get(0) + "=" + column(g, "v"));
		}
		// Sorting makes the check independent of the order in which the groups come out; each
		// entry shows the group value and its v column, for example a=[1, 3].
		found.sort(null);
		assertEquals(List.of("a=[1, 3]", "b=[2]"), found);
	}

	@Test
	void groupIntoCollectionReportsAMissingGroupByAttribute() throws Exception {
		ExampleSet set = data("g:n,v", new Object[] { "a", 1 });
		OperatorException error = assertThrows(OperatorException.class,
				() -> run(operator("group_into_collection", "group_by_attribute", "h"), ports("col"), set));
		// A group-by attribute the set lacks stops the run with this exact message.
		assertEquals("The group-by attribute 'h' is not present in the input example set.", error.getMessage());
	}

	@Test
	void weightOfEvidenceReplacesValuesByTheirClassWoE() throws Exception {
		// classes: x <= 10 (1 positive "yes", 1 negative "no"), x > 10 (1 positive, 2 negatives)
		ExampleSet set = data("label:b,x", new Object[] { "no", 5 }, new Object[] { "yes", 6 }, new Object[] { "yes", 15 },
				new Object[] { "no", 20 }, new Object[] { "no", 25 }, new Object[] { "no", null });
		// The limit "10" splits x into <= 10 and > 10, and class_for_missing_values gives the
		// missing x a class of its own.
		List<IOObject> out = run(operator("weight_of_evidence", "base_of_distribution", "label", "classes",
				ParameterTypeEnumeration.transformEnumeration2String(List.of("10")), "class_for_missing_values", "true"),
				ports("example set output", "original", "preprocessing model"), set);
		ExampleSet result = (ExampleSet) out.get(0);
		Attribute x = result.getAttributes().get("x");
		Iterator<Example> examples = result.iterator();
		// The totals are 2 positives and 4 negatives; x = 5 falls in the <= 10 class with 1 of 4
		// negatives and 1 of 2 positives, giving ln(0.25 / 0.5), about -0.693.
		assertEquals(Math.log((1 / 4d) / (1 / 2d)), examples.next().getValue(x), 1e-9);
		examples.next();
		// x = 15 is in the > 10 class with 2 of 4 negatives and 1 of 2 positives, so ln(0.5 / 0.5)
		// = 0.
		assertEquals(Math.log((2 / 4d) / (1 / 2d)), examples.next().getValue(x), 1e-9);
		examples.next();
		examples.next();
		// the missing value has its own class with one negative and no positive: +infinity, replaced by 10
		assertEquals(10, examples.next().getValue(x), 1e-9);
		// The original output keeps the raw values, including the missing one.
		assertEquals(List.of("5", "6", "15", "20", "25", "?"), column((ExampleSet) out.get(1), "x"));
		assertTrue(out.get(2) instanceof WeightOfEvidenceModel);
	}

	@Test
	void phoneticEncodingAndLevenshteinDistanceKeepTheOriginalUnchanged() throws Exception {
		ExampleSet set = data("a:n,b:n", new Object[] { "Robert", "Rupert" }, new Object[] { "kitten", "sitting" });
		// attribute_filter_type single selects only column a, and its codes go into a new column,
		// Encoded_a.
		List<IOObject> out = run(operator("phonetic_encoding", "attribute_filter_type", "single", "attribute", "a"),
				ports("out", "ori"), set);
		// Each code is the first letter followed by three digits.
		assertEquals(List.of("R163", "K350"), column((ExampleSet) out.get(0), "Encoded_a"));
		// The original output comes back without Encoded_a.
		assertNull(((ExampleSet) out.get(1)).getAttributes().get("Encoded_a"));

		out = run(operator("levenshtein_distance", "first_attribute_for_distance_calculation", "a",
				"second_attribute_for_distance_calculation", "b"), ports("out", "ori"), set);
		// Robert to Rupert takes two substitutions, and kitten to sitting takes three edits.
		assertEquals(List.of("2", "3"), column((ExampleSet) out.get(0), "Distance_a_b"));
		assertNull(((ExampleSet) out.get(1)).getAttributes().get("Distance_a_b"));
	}

	@Test
	void oldParameterKeysAreRenamedWhenAProcessIsRead() throws Exception {
		// The XML uses the old keys with spaces and capitals; L's original output feeds P, so P
		// encodes the set without the distance column.
		String xml = "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"operator_toolbox:levenshtein_distance\" name=\"L\">"
				+ "<parameter key=\"First Attribute for Distance Calculation\" value=\"a\"/>"
				+ "<parameter key=\"Second Attribute for Distance Calculation\" value=\"b\"/></operator>"
				+ "<operator class=\"operator_toolbox:phonetic_encoding\" name=\"P\">"
				+ "<parameter key=\"Encoding Method\" value=\"NYSIIS\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"L\" to_port=\"exa\"/>"
				+ "<connect from_op=\"L\" from_port=\"out\" to_port=\"result 1\"/>"
				+ "<connect from_op=\"L\" from_port=\"ori\" to_op=\"P\" to_port=\"exa\"/>"
				+ "<connect from_op=\"P\" from_port=\"out\" to_port=\"result 2\"/>"
				+ "</process></operator></process>";
		Process process = new Process(xml);
		// After reading, each value sits under the lower-case, underscore-separated key.
		assertEquals("a", process.getOperator("L").getParameterAsString("first_attribute_for_distance_calculation"));
		assertEquals("NYSIIS", process.getOperator("P").getParameterAsString("encoding_method"));
		ExampleSet set = data("a:n,b:n", new Object[] { "abc", "abd" });
		IOContainer results = process.run(new IOContainer(set));
		// abc and abd differ in one character.
		assertEquals(List.of("1"), column((ExampleSet) results.getElementAt(0), "Distance_a_b"));
		assertEquals(List.of("ABC"), column((ExampleSet) results.getElementAt(1), "Encoded_a"));
	}

	@Test
	void persistentCollectorAccumulatesAcrossRuns() throws Exception {
		// naming_convention is appended to each collected object's source, so "first" is kept as
		// "first_run".
		Operator collector = operator("persistent_collector", "objectname", "kept", "naming_convention", "_run");
		Process process = new Process();
		ExampleSet first = data("v", new Object[] { 1 });
		first.setSource("first");
		IOObjectCollection<?> delivered = (IOObjectCollection<?>) run(process, collector, ports("collection"), first).get(0);
		assertEquals(1, delivered.size());
		ExampleSet second = data("v", new Object[] { 2 });
		second.setSource("second");
		// The same process runs again with the same wiring; the collector appends, so the cache
		// entry "kept" now holds both sets in run order.
		process.run(new IOContainer(second));
		IOObjectCollection<?> kept = (IOObjectCollection<?>) process.getIOObjectCache().get("kept");
		assertEquals(2, kept.size());
		assertEquals("first_run", kept.get(0).getSource());
		assertEquals("second_run", kept.get(1).getSource());
	}

	@Test
	void mergeJoinsExampleSetsColumnWise() throws Exception {
		ExampleSet left = data("a,label:n", new Object[] { 1, "x" }, new Object[] { 2, "y" });
		left.getAttributes().setLabel(left.getAttributes().get("label"));
		ExampleSet right = data("a,c:n", new Object[] { 5, "p" }, new Object[] { 6, "q" }, new Object[] { 7, "r" });
		right.getAnnotations().setAnnotation("note", "right");
		ExampleSet merged = (ExampleSet) run(operator("merge"), ports("merged set"), left, right).get(0);
		assertEquals(3, merged.size());
		// The merged set has as many rows as the longer input, so left's a has no third value;
		// right's a is renamed a_2 because the name is taken.
		assertEquals(List.of("1", "2", "?"), column(merged, "a"));
		assertEquals(List.of("5", "6", "7"), column(merged, "a_2"));
		assertEquals(List.of("p", "q", "r"), column(merged, "c"));
		// Left's label role and right's annotation both survive the merge.
		assertEquals("label", merged.getAttributes().getLabel().getName());
		assertEquals("right", merged.getAnnotations().getAnnotation("note"));
	}

	@Test
	void mergeMetaDataNamesADuplicateAttributeAsTheDataDoes() throws Exception {
		Operator merge = operator("merge");
		ExampleSet left = data("a", new Object[] { 1 });
		ExampleSet right = data("a", new Object[] { 2 });
		ExampleSet merged = (ExampleSet) run(merge, ports("merged set"), left, right).get(0);
		// The data run comes first; then metadata is pushed into the same operator's ports by hand
		// and transformed, and both must name the duplicate a the same way.
		merge.getInputPorts().getPortByIndex(0).receiveMD(new ExampleSetMetaData(left));
		merge.getInputPorts().getPortByIndex(1).receiveMD(new ExampleSetMetaData(right));
		merge.transformMetaData();
		ExampleSetMetaData emd = (ExampleSetMetaData) merge.getOutputPorts().getPortByName("merged set").getMetaData();
		List<String> names = new ArrayList<>();
		emd.getAllAttributes().forEach(amd -> names.add(amd.getName()));
		List<String> delivered = new ArrayList<>();
		merged.getAttributes().allAttributes().forEachRemaining(a -> delivered.add(a.getName()));
		// The comparison covers all attributes, special ones included, in order.
		assertEquals(delivered, names);
	}

	@Test
	void mergeRenamesSharedAnnotationsWithoutChangingTheInputs() throws Exception {
		ExampleSet left = data("a", new Object[] { 1 });
		left.getAnnotations().setAnnotation("note", "left");
		ExampleSet right = data("b", new Object[] { 2 });
		right.getAnnotations().setAnnotation("note", "right");
		ExampleSet merged = (ExampleSet) run(operator("merge"), ports("merged set"), left, right).get(0);
		assertEquals("left", merged.getAnnotations().getAnnotation("note"));
		// When keys clash, the first input keeps the key and the second one's copy gets the suffix
		// "_2".
		assertEquals("right", merged.getAnnotations().getAnnotation("note_2"));
		// The right input still holds only its own "note", unchanged.
		assertEquals(List.of("note"), new ArrayList<>(right.getAnnotations().getKeys()));
		assertEquals("right", right.getAnnotations().getAnnotation("note"));
	}

	@Test
	void rareValuesAreReplacedAndTheModelAppliesToNewData() throws Exception {
		ExampleSet set = data("c:n,v", new Object[] { "a", 1 }, new Object[] { "a", 2 }, new Object[] { "a", 3 },
				new Object[] { "b", 4 });
		// With threshold 2, "a", which occurs three times, stays and "b", which occurs once,
		// becomes "Other".
		List<IOObject> out = run(operator("replace_rare_values", "threshold", "2"),
				ports("example set output", "original", "preprocessing model"), set);
		assertEquals(List.of("a", "a", "a", "Other"), column((ExampleSet) out.get(0), "c"));
		assertEquals(List.of("a", "a", "a", "b"), column((ExampleSet) out.get(1), "c"));
		ReplaceRareValuesModel model = (ReplaceRareValuesModel) out.get(2);
		ExampleSet fresh = data("c:n,v", new Object[] { "b", 1 }, new Object[] { "z", 2 }, new Object[] { "a", 3 });
		// The model reuses what it learned on the training set: b and the unseen z both map to
		// Other, while a is kept.
		assertEquals(List.of("Other", "Other", "a"), column(model.apply(fresh), "c"));
	}

	@Test
	void statisticsExtractorGivesOneRowPerAttribute() throws Exception {
		ExampleSet set = data("n,c:n", new Object[] { 1, "x" }, new Object[] { 2, "x" }, new Object[] { 6, "y" });
		ExampleSet stats = (ExampleSet) run(operator("statistics_extractor"), ports("example set output"), set).get(0);
		assertEquals(List.of("n", "c"), column(stats, "Name"));
		// Each row has numeric statistics only for a numeric attribute and value counts only for a
		// nominal one, the rest missing; n gives min 1, max 6 and average 9 / 3 = 3.
		assertEquals(List.of("1", "?"), column(stats, "Minimum"));
		assertEquals(List.of("6", "?"), column(stats, "Maximum"));
		assertEquals(List.of("3", "?"), column(stats, "Average"));
		// Most and Values show counts in brackets, as in x (2), while Least shows the value alone.
		assertEquals(List.of("?", "x (2)"), column(stats, "Most"));
		assertEquals(List.of("?", "y"), column(stats, "Least"));
		assertEquals(List.of("?", "x (2), y (1)"), column(stats, "Values"));
	}

	@Test
	void setMetaDataChangesOnlyTheMetaData() throws Exception {
		Operator setMetaData = operator("set_meta_data");
		List<String[]> attributes = new ArrayList<>();
		// The single list entry is attribute v with a tuple whose parts are "integer" and "label".
		attributes.add(new String[] { "v", ParameterTypeTupel.transformTupel2String("integer", "label") });
		setMetaData.setParameter("attributes", ParameterTypeList.transformList2String(attributes));
		ExampleSet set = data("v,w", new Object[] { 1.5, 2 });
		// Running on data leaves v at 1.5 even though the tuple names integer.
		assertEquals(List.of("1.5"), column((ExampleSet) run(setMetaData, ports("exa"), set).get(0), "v"));

		// Metadata is fed to the same operator by hand after the run, to read what it declares for
		// v.
		setMetaData.getInputPorts().getPortByName("exa").receiveMD(new ExampleSetMetaData(set));
		setMetaData.transformMetaData();
		ExampleSetMetaData emd = (ExampleSetMetaData) setMetaData.getOutputPorts().getPortByName("exa").getMetaData();
		AttributeMetaData v = emd.getAttributeByName("v");
		assertEquals("label", v.getRole());
		// the type name was passed where the role goes, so the declared type was lost
		assertEquals(Ontology.INTEGER, v.getValueType());
	}

	// --- rules and error paths ---

	@Test
	void statisticsMetaDataMatchesTheDeliveredColumns() throws Exception {
		Operator extractor = operator("statistics_extractor");
		ExampleSet set = data("n,c:n", new Object[] { 1, "x" });
		// Metadata is transformed before the run; the loop below checks the name, order and value
		// type of every column against the delivered set.
		extractor.getInputPorts().getPortByIndex(0).receiveMD(new ExampleSetMetaData(set));
		extractor.transformMetaData();
		ExampleSetMetaData emd = (ExampleSetMetaData) extractor.getOutputPorts().getPortByName("example set output").getMetaData();
		ExampleSet stats = (ExampleSet) run(extractor, ports("example set output"), set).get(0);
		List<String> names = new ArrayList<>();
		for (AttributeMetaData amd : emd.getAllAttributes()) {
			names.add(amd.getName());
			assertEquals(stats.getAttributes().get(amd.getName()).getValueType(), amd.getValueType(), amd.getName());
		}
		List<String> delivered = new ArrayList<>();
		stats.getAttributes().allAttributes().forEachRemaining(a -> delivered.add(a.getName()));
		assertEquals(delivered, names);
	}

	@Test
	void textAnalysisConnectionsAreRegisteredWithAllTheirKeys() throws Exception {
		// Both handler types are looked up by key in the global registry.
		assertNotNull(ConnectionHandlerRegistry.getInstance().getHandler("fendedex"));
		assertNotNull(ConnectionHandlerRegistry.getInstance().getHandler("meaning_cloud"));
		// A new connection named "f" must already carry both key parameters.
		ConnectionConfiguration configuration = new FendedexConnectionHandler().createNewConnectionInformation("f")
				.getConfiguration();
		assertNotNull(configuration.getParameter("fendedex.app_id"));
		assertNotNull(configuration.getParameter("fendedex.app_key"));

		List<ParameterType> types = new FendedexConfigurator().getParameterTypes(null);
		// The parameter under PARAMETER_APIKEY must be described as "Api key", and every other one
		// as "App Id".
		for (ParameterType type : types) {
			assertEquals(type.getKey().equals(FendedexConfigurator.PARAMETER_APIKEY) ? "Api key" : "App Id",
					type.getDescription());
		}
	}

	@Test
	void badClassLimitsAndAMissingWeightOfEvidenceTargetAreUserErrors() throws Exception {
		ExampleSet set = data("label:b,x", new Object[] { "no", 5 }, new Object[] { "yes", 6 });
		// A class limit that is not a number, "ten", fails with user error code 211.
		UserError error = assertThrows(UserError.class, () -> run(operator("weight_of_evidence", "base_of_distribution",
				"label", "classes", ParameterTypeEnumeration.transformEnumeration2String(List.of("ten"))),
				ports("example set output"), set));
		assertEquals(211, error.getCode());
		// A base attribute the set lacks fails with AttributeNotFoundError.
		assertThrows(AttributeNotFoundError.class, () -> run(operator("weight_of_evidence", "base_of_distribution", "missing",
				"classes", ParameterTypeEnumeration.transformEnumeration2String(List.of("10"))), ports("example set output"), set));
	}
}
