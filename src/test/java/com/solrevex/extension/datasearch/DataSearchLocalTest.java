/*
 * Drives the local Data Search operators in processes assembled in code. Tables come from CSV text
 * and carry a Source annotation; a query table enters at process input 1 and a two-table
 * collection at input 2. The run helpers add the operators, wire connections and results by
 * operator and port name, and return the results in order, and rows turns a result into text
 * lines. Tests follow correspondences through translation to fusion or advanced fusion and check
 * enrichment with several subject-matching methods. Others call the fusion policies and substring
 * matchers directly on small inputs.
 */
package com.solrevex.extension.datasearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.datasearch.collection.DataSearchOperatorCollection;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.fusion.FusionPolicy;
import com.solrevex.extension.datasearch.fusion.FusionPolicyAverage;
import com.solrevex.extension.datasearch.fusion.FusionPolicyLongest;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMax;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMedian;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMin;
import com.solrevex.extension.datasearch.fusion.FusionPolicyRecency;
import com.solrevex.extension.datasearch.fusion.FusionPolicyShortest;
import com.solrevex.extension.datasearch.fusion.FusionPolicyTrust;
import com.solrevex.extension.datasearch.fusion.FusionValue;
import com.solrevex.extension.datasearch.substrings.AutomatonMatcher;
import com.solrevex.extension.datasearch.substrings.BoyerMooreWiki;
import com.solrevex.extension.datasearch.substrings.KMP;
import com.solrevex.extension.datasearch.substrings.NGram;
import com.solrevex.extension.datasearch.substrings.RabinKarp;
import com.solrevex.extension.datasearch.substrings.ZMatcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.resource.ResourceRepository;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;

/**
 * The local Data Search operators, created from the extension list and run in processes on tables made here: the
 * correspondences of a query table with a collection, their translation to the target schema, fusion and enrichment.
 */
class DataSearchLocalTest {

	/**
	 * Connects the correspondence operator, named Corr, to Translate on each port of the same
	 * name; tests reuse these links and add the steps after translation.
	 */
	private static final String[][] TRANSLATE = {
			{ "Corr", "collection of data search example sets", "Translate", "collection of data search example sets" },
			{ "Corr", "schema level correspondences", "Translate", "schema level correspondences" },
			{ "Corr", "instance level correspondences", "Translate", "instance level correspondences" } };

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A table read from CSV text, named by its Source annotation as a stored table is. */
	static ExampleSet table(String name, String csv) throws IOException {
		// The file exists only to be read and is deleted right after, so only the returned set is
		// used.
		Path file = Files.createTempFile(name, ".csv");
		Files.writeString(file, csv);
		ExampleSet set = Launcher.readCsv(file.toFile());
		Files.delete(file);
		// Translated tables are later expected to give just this name, for example cities_a, from
		// getSource.
		set.getAnnotations().setAnnotation("Source", "//Local/corpus/" + name);
		return set;
	}

	static IOObjectCollection<ExampleSet> corpus() throws IOException {
		IOObjectCollection<ExampleSet> collection = new IOObjectCollection<>();
		// cities_a calls its subject column country; cities_b calls it country name and adds area,
		// and Germany is the only country the two share.
		collection.add(table("cities_a", "country,population\nGermany,83\nFrance,67\n"));
		collection.add(table("cities_b", "country name,population,area\nGermany,83,357\nItaly,59,301\n"));
		return collection;
	}

	static ExampleSet query() throws IOException {
		// Germany appears in both corpus tables, France only in cities_a and Italy only in
		// cities_b.
		return table("query", "country,capital\nGermany,Berlin\nFrance,Paris\nItaly,Rome\n");
	}

	static Operator create(String key, String name, String... parameters) throws Exception {
		// Keys are given without the data_search: prefix, which is added here.
		Operator operator = OperatorService.createOperator("data_search:" + key);
		operator.rename(name);
		// Parameters come as key, value pairs, so an odd count ends in an index out of bounds on
		// the last key.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/**
	 * Runs the operators with the query table and the corpus at the first one's inputs, the connections given
	 * (operator, output, operator, input) and the outputs named ("operator/port") as results.
	 */
	static List<IOObject> run(List<Operator> operators, String[][] connections, String... results) throws Exception {
		return run(query(), corpus(), operators, connections, results);
	}

	/** As {@link #run(List, String[][], String...)}, with the given query table and collection. */
	static List<IOObject> run(ExampleSet query, IOObjectCollection<ExampleSet> corpus, List<Operator> operators,
			String[][] connections, String... results) throws Exception {
		Process process = new Process();
		for (Operator operator : operators) {
			process.getRootOperator().getSubprocess(0).addOperator(operator);
		}
		// The query always goes to the first operator's first input; the collection goes to its
		// second only if that operator has more than one input port.
		process.getRootOperator().getProcessInput(1).connectTo(operators.get(0).getInputPorts().getPortByIndex(0));
		if (operators.get(0).getInputPorts().getNumberOfPorts() > 1) {
			process.getRootOperator().getProcessInput(2).connectTo(operators.get(0).getInputPorts().getPortByIndex(1));
		}
		for (String[] c : connections) {
			// Operators are looked up by the names set in create, so each name must be unique
			// within the process.
			process.getOperator(c[0]).getOutputPorts().getPortByName(c[1])
					.connectTo(process.getOperator(c[2]).getInputPorts().getPortByName(c[3]));
		}
		for (int i = 0; i < results.length; i++) {
			// Each entry reads operator/port and goes to process result i + 1, so the returned
			// list keeps the order of results.
			String[] r = results[i].split("/");
			process.getOperator(r[0]).getOutputPorts().getPortByName(r[1]).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		// Query and corpus are passed in the order of process inputs 1 and 2.
		IOContainer out = process.run(new IOContainer(query, corpus));
		List<IOObject> objects = new ArrayList<>();
		for (int i = 0; i < out.size(); i++) {
			objects.add(out.getElementAt(i));
		}
		return objects;
	}

	static List<String> rows(IOObject set) {
		// The tests compare the returned lines one by one, the header first.
		return List.of(Launcher.toText(set).split("\n"));
	}

	@Test
	void correspondencesTranslationAndFusionFillTheQueryTable() throws Exception {
		// Germany's two values agree (the vote decides); France and Italy come from one table each
		assertEquals(List.of("capital,country,population", "Berlin,Germany,83.0", "Paris,France,67.0", "Rome,Italy,59.0"), fuse("Trust"));
	}

	@Test
	void aChosenPolicyThatCannotTakeTheTextCellsLeavesThemToTheListOrder() throws Exception {
		for (String policy : List.of("Min", "Average", "Max", "Median")) {
			assertEquals("Rome,Italy,59.0", fuse(policy).get(3), policy);
		}
	}

	/** The query table's capital, country and population, fused from the corpus with the policy for population. */
	private static List<String> fuse(String policy) throws Exception {
		// The fusion policy parameter is a list of (attribute, policy) pairs in
		// ParameterTypeList's string form, here one pair for population.
		Operator fuse = create("fuse", "Fuse", "fusion policy",
				ParameterTypeList.transformList2String(List.<String[]> of(new String[] { "population", policy })));
		// Copied into a mutable list so the three Translate-to-Fuse connections can be added.
		List<String[]> connections = new ArrayList<>(List.of(TRANSLATE));
		connections.add(new String[] { "Translate", "collection of translated example sets", "Fuse", "collection of translated example sets" });
		connections.add(new String[] { "Translate", "instance level correspondences", "Fuse", "instance level correspondences" });
		connections.add(new String[] { "Translate", "target schema", "Fuse", "target schema" });
		// The correspondences look for the population column, matching rows on the country subject
		// column.
		List<IOObject> out = run(List.of(create("create_correspondences", "Corr", "extended attribute", "population", "subject id", "country"),
				create("translate", "Translate"), fuse), connections.toArray(new String[0][]), "Fuse/example set");
		// Only the first three cells of each line are kept, so only capital, country and
		// population are compared.
		return rows(out.get(0)).stream().map(r -> String.join(",", List.of(r.split(",")).subList(0, 3))).toList();
	}

	@Test
	void translatedTablesKeepTheirWholeNames() throws Exception {
		List<IOObject> out = run(List.of(create("create_correspondences", "Corr", "extended attribute", "population", "subject id", "country"),
				create("translate", "Translate")), TRANSLATE, "Translate/collection of translated example sets");
		TranslateOperatorCollection translated = (TranslateOperatorCollection) out.get(0);
		// Sorted so the test does not depend on the collection's order.
		assertEquals(List.of("cities_a", "cities_b"), translated.getObjects().stream().map(t -> ((ExampleSet) t).getSource()).sorted().toList());
		// Both corpus tables match the target schema, which makes two unique tables.
		assertEquals(2, translated.getNumberOfUniqueSchemaMatchedTable());
	}

	@Test
	void eachTranslatedTableKeepsTheProvenanceOfEveryFilledRow() throws Exception {
		List<IOObject> out = run(List.of(create("create_correspondences", "Corr", "extended attribute", "population", "subject id", "country"),
				create("translate", "Translate")), TRANSLATE, "Translate/collection of translated example sets");
		// cities_a is the table holding population for Germany and France.
		ExampleSet cities = (ExampleSet) ((TranslateOperatorCollection) out.get(0)).getObjects().stream()
				.filter(t -> ((ExampleSet) t).getSource().equals("cities_a")).findFirst().orElseThrow();
		List<String> rows = rows(cities);
		// one provenance column, filled in both rows that cities_a gives a value
		assertEquals("capital,country,population,provenance,levenshteinCrossDistanceMean,jaroWinklerCrossDistanceMean,fuzzyCrossDistanceMean",
				rows.get(0));
		// The provenance cell names the table and column the population came from; only its start
		// is checked, since metric columns follow.
		assertTrue(rows.get(1).startsWith("Berlin,Germany,83.0,Table=[ cities_a ] , Column=[ population ],"), rows.get(1));
		assertTrue(rows.get(2).startsWith("Paris,France,67.0,Table=[ cities_a ] , Column=[ population ],"), rows.get(2));
	}

	@Test
	void translationComputesItsMetricsUnderADecimalCommaLocale() throws Exception {
		// The default locale is global to the JVM, so the old one is saved and restored in
		// finally; Locale.GERMANY writes decimals with a comma.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			List<IOObject> out = run(List.of(create("create_correspondences", "Corr", "extended attribute", "population", "subject id", "country"),
					create("translate", "Translate")), TRANSLATE, "Translate/collection of translated example sets");
			// Both tables must still be translated under the comma locale.
			assertEquals(2, ((TranslateOperatorCollection) out.get(0)).getObjects().size());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void advancedFusionScoresTheTranslatedTables() throws Exception {
		// Advanced fusion reads only the translated collection, linked after the three standard
		// connections.
		List<IOObject> out = run(List.of(create("create_correspondences", "Corr", "extended attribute", "population", "subject id", "country"),
				create("translate", "Translate"), create("advanced_fusion", "Fusion")),
				new String[][] { TRANSLATE[0], TRANSLATE[1], TRANSLATE[2],
						{ "Translate", "collection of translated example sets", "Fusion", "collection of translated example sets" } },
				"Fusion/fused example set");
		// Here populations print without the .0 the fuse results show.
		assertEquals(List.of("capital,country,population", "Berlin,Germany,83", "Paris,France,67", "Rome,Italy,59"), rows(out.get(0)));
	}

	@Test
	void enrichmentAddsTheColumnsOfTheMatchingTables() throws Exception {
		// No connections are listed, so the operator gets the query and the corpus directly at its
		// two inputs.
		List<IOObject> out = run(List.of(create("enrich_table_by_data_fusion", "Enrich", "subject id", "country",
				"subject identifier matching method", "Equals")), new String[0][], "Enrich/enriched example set",
				"Enrich/filtered collection of example set");
		// only cities_a names its subject column "country"
		assertEquals(List.of("capital,population,country,country_1", "Berlin,83,Germany,Germany", "Paris,67,France,France", "Rome,?,Italy,?"),
				rows(out.get(0)));
		// The second result is the filtered collection, holding one table here.
		assertEquals(1, ((IOObjectCollection<?>) out.get(1)).size());
	}

	@Test
	void aMissingSubjectIdTakesNothingFromARowWithoutOne() throws Exception {
		IOObjectCollection<ExampleSet> corpus = new IOObjectCollection<>();
		// The third row of both tables has an empty country cell.
		corpus.add(table("cities_c", "country,population\nGermany,83\nFrance,67\n,12\n"));
		List<IOObject> out = run(table("query", "country,capital\nGermany,Berlin\nFrance,Paris\n,Nowhere\n"), corpus,
				List.of(create("enrich_table_by_data_fusion", "Enrich", "subject id", "country", "subject identifier matching method",
						"Equals", "minimum uniqueness", "0.5")), new String[0][], "Enrich/enriched example set");
		// The query row without a country must not join the corpus row without one, so Nowhere
		// gets only missing values.
		assertEquals(List.of("capital,population,country,country_1", "Berlin,83,Germany,Germany", "Paris,67,France,France", "Nowhere,?,?,?"),
				rows(out.get(0)));
	}

	@Test
	void theCosineMethodFindsTheSubjectColumnsOfLikeNames() throws Exception {
		List<IOObject> out = run(List.of(create("enrich_table_by_data_fusion", "Enrich", "subject id", "country",
				"subject identifier matching method", "Cosine Distance")), new String[0][], "Enrich/enriched example set");
		// "country" and "country name" are alike by their words; the countries match themselves
		assertEquals(List.of("capital,population,population_2,area,country,country_1,country name",
				"Berlin,83,83,357,Germany,Germany,Germany", "Paris,67,?,?,France,France,?", "Rome,?,59,301,Italy,?,Italy"),
				rows(out.get(0)));
	}

	@Test
	void aTableMatchedAtBothLevelsHasItsRelevanceBesideMoreTablesMatchedBySchema() throws Exception {
		// Built directly, without a process, from a schema table of (table, attribute,
		// targetSchema) rows and an instance table.
		DataSearchOperatorCollection collection = new DataSearchOperatorCollection();
		collection.setCorrespondencesSchemaLevel(table("schema", "table,attribute,targetSchema\ncities_a,country,country\n"
				+ "cities_a,population,population\ncities_b,country name,country\n"));
		collection.setCorrespondencesInstanceLevel(table("instances", "table,instance,content,instanceFromTargetSchema\ncities_a,1,,1\n"));
		// cities_a has two schema rows and one instance row; cities_b, with one schema row and no
		// instance, does not appear.
		assertEquals(List.of("table,schema-matches,instance-matches", "cities_a,2,1"), rows(collection.createOrUpdateRelevanceStrength()));
	}

	@Test
	void substringMatchersFindTheSubjectColumnInALongerName() throws Exception {
		// Each substring method must find country within country name and give the same table as
		// the cosine method; the method name is the failure message.
		for (String method : new String[] { "Knuth-Morris-Pratt Algorithm", "Finite Automaton Match", "Rabin-Karp Algorithm",
				"Z Algorithm (Linear Time Pattern Search)", "Boyer-Moore Algorithm", "N-Gram Distance" }) {
			List<IOObject> out = run(List.of(create("enrich_table_by_data_fusion", "Enrich", "subject id", "country",
					"subject identifier matching method", method)), new String[0][], "Enrich/enriched example set");
			assertEquals(List.of("capital,population,population_2,area,country,country_1,country name",
					"Berlin,83,83,357,Germany,Germany,Germany", "Paris,67,?,?,France,France,?", "Rome,?,59,301,Italy,?,Italy"),
					rows(out.get(0)), method);
		}
	}

	@Test
	void word2VecSchemaMatchingLeavesOutTablesOfOtherNames() throws Exception {
		// the names are trained whole: "country name" is no word of the model, so cities_b scores too low
		List<IOObject> out = run(List.of(create("enrich_table_by_data_fusion", "Enrich", "subject id", "country",
				"subject identifier matching method", "Contains", "compute schema matchings", "true", "schema matching method", "Word2Vec",
				"minimal vocabulary frequency", "1", "minimum table cosine similarity", "0.2")), new String[0][], "Enrich/enriched example set");
		assertEquals(List.of("capital,population,country,country_1", "Berlin,83,Germany,Germany", "Paris,67,France,France", "Rome,?,Italy,?"),
				rows(out.get(0)));
	}

	@Test
	void correctnessPerformancePassesTheTableWithoutAnnotations() throws Exception {
		// The prepared set keeps the query's rows and columns but no annotations, not even the
		// Source set by table.
		List<IOObject> out = run(List.of(create("correctness_performance", "Prepare")), new String[0][], "Prepare/prepared example set");
		assertTrue(((ExampleSet) out.get(0)).getAnnotations().isEmpty());
		assertEquals(List.of("country,capital", "Germany,Berlin", "France,Paris", "Italy,Rome"), rows(out.get(0)));
	}

	@Test
	void theSamplesRepositoryHoldsAQueryTable() throws Exception {
		// what the refused init would have registered
		Tools.addResourceSource(new ResourceSource(DataSearchLocalTest.class.getClassLoader(), "com/solrevex/extension/datasearch/"));
		RepositoryManager.getInstance(null).addRepository(new ResourceRepository("Data Search Extension Samples", "data_samples", false, false));
		ResourceRepository samples = (ResourceRepository) RepositoryManager.getInstance(null).getRepository("Data Search Extension Samples");
		assertEquals(List.of("countries.csv"), samples.getEntryNames());
		// new File(URI) needs a file URI, so the resource must lie on the file system;
		// countries.csv holds four rows.
		assertEquals(4, Launcher.readCsv(new java.io.File(samples.getResource("countries.csv").toURI())).size());
	}

	/**
	 * Value i gets a date i seconds after the epoch, so the last value is the most recent, and
	 * trust[i] as its trust; trust needs at least as many entries as values.
	 */
	private static <T> List<FusionValue<T>> values(List<T> values, double... trust) {
		List<FusionValue<T>> list = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			list.add(new FusionValue<>(values.get(i), new Date(1000L * i), trust[i], 0));
		}
		return list;
	}

	@Test
	void eachFusionPolicyChoosesItsValue() {
		// Trust picks 1.0 (trust 0.9), recency the last-dated 3.0, average (4 + 1 + 10 + 3) / 4 =
		// 4.5, and median the mean of 3 and 4 from 1, 3, 4, 10, that is 3.5.
		List<FusionValue<Double>> numbers = values(List.of(4.0, 1.0, 10.0, 3.0), 0.2, 0.9, 0.1, 0.5);
		assertEquals(1.0, new FusionPolicyTrust().getFusionResultDouble(numbers));
		assertEquals(3.0, new FusionPolicyRecency().getFusionResultDouble(numbers));
		assertEquals(4.5, new FusionPolicyAverage().getFusionResultDouble(numbers));
		assertEquals(10.0, new FusionPolicyMax().getFusionResultDouble(numbers));
		assertEquals(1.0, new FusionPolicyMin().getFusionResultDouble(numbers));
		assertEquals(3.5, new FusionPolicyMedian().getFusionResultDouble(numbers));
		// Rome and Roma are equally short and equally trusted, so neither shortest nor trust has a
		// single winner.
		List<FusionValue<String>> texts = values(List.of("Rome", "Roma", "Città di Roma"), 0.5, 0.5, 0.1);
		assertEquals("Città di Roma", new FusionPolicyLongest().getFusionResultString(texts));
		FusionPolicy shortest = new FusionPolicyShortest();
		// The string result is not checked; the call is what isResultObvious then reports on.
		shortest.getFusionResultString(texts);
		// two shortest values of the same length: no obvious choice
		assertFalse(shortest.isResultObvious());
		FusionPolicy trust = new FusionPolicyTrust();
		trust.getFusionResultString(texts);
		assertFalse(trust.isResultObvious());
	}

	@Test
	void substringSearchesReportAMissByTheirOwnConvention() {
		// KMP and RabinKarp return the match start, 3 for ntr in country, and the text length 7 on
		// a miss.
		assertEquals(3, new KMP("ntr").search("country"));
		assertEquals(7, new KMP("xyz").search("country"));
		assertEquals(3, new RabinKarp("ntr").search("country"));
		assertEquals(7, new RabinKarp("xyz").search("country"));
		// AutomatonMatcher and ZMatcher return -1 on a miss; aab starts at 3 in aaaaab, and
		// ZMatcher with 1 as third argument is expected to give the ab at 4, not the one at 0.
		assertEquals(3, new AutomatonMatcher().match("aab", "aaaaab", 0));
		assertEquals(-1, new AutomatonMatcher().match("abc", "aaaaab", 0));
		assertEquals(4, new ZMatcher().match("ab", "abcdab", 1));
		assertEquals(-1, new ZMatcher().match("ba", "abcdab", 0));
		// BoyerMooreWiki takes the text first and the pattern second: name starts at 8 in country
		// name.
		assertEquals(-1, new BoyerMooreWiki().indexOf("country name".toCharArray(), "game".toCharArray()));
		assertEquals(8, new BoyerMooreWiki().indexOf("country name".toCharArray(), "name".toCharArray()));
		// The distance is 0 for equal strings and 1 when abc and xyz share no bigram.
		assertEquals(0.0, new NGram(2).distance("country", "country"));
		assertEquals(1.0, new NGram(2).distance("abc", "xyz"));
	}
}
