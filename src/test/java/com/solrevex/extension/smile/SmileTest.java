/*
 * These tests run the Smile extension's operators end to end on small inline CSV data. Each test
 * writes its data to the shared temporary folder, turns it into an example set with data, and runs
 * one operator in a throwaway process built by run. It then checks what each output port
 * delivered, looked up by the port's name. The platform is started once before any test, so that
 * OperatorService can resolve the "smile:" operator keys. The smile.threads system property is
 * shared by all tests: one test checks that it is not left set, and another sets it and then
 * clears it.
 */
package com.solrevex.extension.smile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.operator.clustering.MultivariateGaussianMixtureModel;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.Cluster;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;

/** The Smile operators, created from the extension list and run in a process on small hand-made CSV data. */
class SmileTest {

	/** Two groups: x, y near 1 and near 10; z a little noise; y2 = 2x + 1 exactly. */
	private static final String CSV = "x,y,z,y2,kind\n" + "1.0,1.2,0.3,3.0,low\n" + "1.3,0.9,0.1,3.6,low\n"
			+ "0.8,1.1,0.2,2.6,low\n" + "1.1,1.4,0.5,3.2,low\n" + "1.2,0.8,0.4,3.4,low\n" + "0.9,1.0,0.2,2.8,low\n"
			+ "10.0,10.2,0.3,21.0,high\n" + "10.3,9.9,0.1,21.6,high\n" + "9.8,10.1,0.2,20.6,high\n"
			+ "10.1,10.4,0.5,21.2,high\n" + "10.2,9.8,0.4,21.4,high\n" + "9.9,10.0,0.2,20.8,high\n";

	/**
	 * Static, so every test shares one folder; each generated file name carries its own suffix so
	 * files never collide.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Runs before every test so the extension list is loaded; the process-file test calls
		// start again and reads the extensions it returns.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** The example set of a CSV file, with the named columns dropped and the given one as label. */
	private static ExampleSet data(String csv, String label, String... drop) throws Exception {
		// The nanoTime suffix gives each call its own file, since several tests call data twice in
		// a row, once to train and once to apply.
		File file = dir.resolve("data" + System.nanoTime() + ".csv").toFile();
		Files.writeString(file.toPath(), csv, StandardCharsets.UTF_8);
		ExampleSet exampleSet = Launcher.readCsv(file);
		for (String name : drop) {
			// Columns are dropped before the label is set, so a label name must not also appear
			// among the dropped names.
			exampleSet.getAttributes().remove(exampleSet.getAttributes().get(name));
		}
		// A null label leaves every kept column regular, which the clustering, PCA and
		// distribution tests depend on.
		if (label != null) {
			exampleSet.getAttributes().setLabel(exampleSet.getAttributes().get(label));
		}
		return exampleSet;
	}

	private static ExampleSet numeric() throws Exception {
		// Keeps x, y and z as the three regular numeric attributes; the PPCA meta data test relies
		// on there being exactly three.
		return data(CSV, null, "y2", "kind");
	}

	/** Runs one operator of the extension; the result maps each output port's name to what it delivered. */
	private static Map<String, IOObject> run(String key, Map<String, String> parameters, IOObject... inputs)
			throws Exception {
		Process process = new Process();
		// Operators are created by key with the "smile:" prefix; parameter values are passed as
		// strings, exactly as a process file would set them.
		Operator operator = OperatorService.createOperator("smile:" + key);
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			// Input i goes to process input port i + 1, so the order of the inputs argument fixes
			// which operator port each object reaches.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		int outputs = operator.getOutputPorts().getNumberOfPorts();
		// Every output port is wired, including ones a test ignores, so each port's data can be
		// collected and looked up by name afterwards.
		for (int i = 0; i < outputs; i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		// The IOContainer keeps the inputs' order, matching the process input ports connected
		// above.
		process.run(new IOContainer(inputs));
		Map<String, IOObject> results = new HashMap<>();
		for (int i = 0; i < outputs; i++) {
			// Inner sink i is the one wired to process result i + 1 above, so each output port's
			// raw data is paired with that port's own name.
			results.put(operator.getOutputPorts().getPortByIndex(i).getName(),
					process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(i).getRawData());
		}
		return results;
	}

	/**
	 * Rows count from 0 in CSV order, so rows 0 to 5 belong to the "low" group and rows 6 to 11 to
	 * the "high" group.
	 */
	private static double value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValue(set.getAttributes().get(attribute));
	}

	/**
	 * Gives the value as text; the tests use it to read cluster names and predicted classes.
	 */
	private static String nominal(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValueAsString(set.getAttributes().get(attribute));
	}

	// --- jobs ---

	@Test
	void gMeansFindsTheTwoGroupsAndKeepsItsClusters() throws Exception {
		// Builds 60 rows: the first 30 lie in 1.0 to 1.9 and the last 30 in 10.0 to 10.9. For
		// example, i = 4 gives "1.8,1.2" and i = 35 gives "10.5,10.5".
		StringBuilder csv = new StringBuilder("x,y\n");
		for (int i = 0; i < 60; i++) {
			csv.append(i < 30 ? 1 : 10).append('.').append(i * 7 % 10).append(',').append(i < 30 ? 1 : 10).append('.')
					.append(i * 3 % 10).append('\n');
		}
		// max_k is only an upper bound, and the local seed makes the cluster splits repeatable.
		Map<String, IOObject> out = run("g_means", Map.of("max_k", "4", "use_local_random_seed", "true"),
				data(csv.toString(), null));
		ClusterModel model = (ClusterModel) out.get("cluster model");
		ExampleSet clustered = (ExampleSet) out.get("clustered set");
		// The check is "at least two" because G-means may split a group further; the model text is
		// shown if the check fails.
		assertTrue(model.getNumberOfClusters() >= 2, model.toString());
		// The cluster sizes must add up to all 60 rows, so every example is assigned exactly once.
		assertEquals(60, model.getClusters().stream().mapToInt(Cluster::getNumberOfExamples).sum());
		// Row 0 lies in the low group and row 59 in the high one, so their cluster labels must
		// differ.
		assertTrue(!nominal(clustered, 0, "cluster").equals(nominal(clustered, 59, "cluster")));
	}

	@Test
	void probabilisticPcaReplacesTheAttributesByComponents() throws Exception {
		Map<String, IOObject> out = run("probabilistic_pca", Map.of("number_of_components", "2"), numeric());
		ExampleSet result = (ExampleSet) out.get("example set output");
		// Only the two components remain; x, y and z are removed from this output.
		assertEquals(2, result.getAttributes().size());
		assertNotNull(result.getAttributes().get("ppc_2"));
		// the first component separates the two groups
		assertTrue(Math.signum(value(result, 0, "ppc_1")) != Math.signum(value(result, 6, "ppc_1")));
		// The "original" port still delivers the untouched input with its three attributes.
		assertEquals(3, ((ExampleSet) out.get("original")).getAttributes().size());
	}

	@Test
	void gaussianMixtureAnomalyScoresTheDensity() throws Exception {
		// Only x and y stay regular, so the mixture is fitted in two dimensions.
		ExampleSet input = data(CSV, null, "z", "y2", "kind");
		// Row 11 moves from (9.9, 10.0) to (9.9, 3), which lies far from both groups.
		input.getExample(11).setValue(input.getAttributes().get("y"), 3);
		Map<String, IOObject> out = run("gaussian_mixture_anomaly",
				Map.of("use_bic_optimization", "false", "number_of_components", "2"), input);
		ExampleSet result = (ExampleSet) out.get("exa");
		Attribute score = result.getAttributes().getSpecial("score");
		// A lower score means lower density, so the moved row must score below every other row.
		for (int row = 0; row < 11; row++) {
			assertTrue(result.getExample(11).getValue(score) < result.getExample(row).getValue(score), "row " + row);
		}
		assertTrue(out.get("mod") instanceof Model);
	}

	@Test
	void tsneEmbedsTheExamplesAndKeepsSpecialAttributes() throws Exception {
		ExampleSet input = data(CSV, "kind", "y2");
		// The perplexity is kept small because there are only 12 examples; the local seed and the
		// reproducible flag fix the embedding.
		Map<String, IOObject> out = run("tsne", Map.of("perplexity", "3", "iterations", "300",
				"use_local_random_seed", "true", "reproducible", "true"), input);
		ExampleSet result = (ExampleSet) out.get("exa");
		assertEquals(12, result.size());
		// Only dim_1 and dim_2 count as regular attributes, while the label kind is still carried
		// through, as the next check shows.
		assertEquals(2, result.getAttributes().size());
		assertEquals("high", nominal(result, 6, "kind"));
		// Rows 0 and 1 are both low; row 6 is high. The two low rows must end up closer together
		// than a low row and a high row.
		double within = Math.hypot(value(result, 0, "dim_1") - value(result, 1, "dim_1"),
				value(result, 0, "dim_2") - value(result, 1, "dim_2"));
		double between = Math.hypot(value(result, 0, "dim_1") - value(result, 6, "dim_1"),
				value(result, 0, "dim_2") - value(result, 6, "dim_2"));
		assertTrue(within < between, within + " " + between);
	}

	@Test
	void gaussianMixtureClusteringAssignsClustersConfidencesAndBic() throws Exception {
		// Two fixed components with BIC search off; add_individual_outlier_scores adds a score for
		// each component next to the overall one.
		Map<String, IOObject> out = run("gaussian_mixture_clustering", Map.of("use_bic_optimization", "false",
				"number_of_components", "2", "add_individual_outlier_scores", "true", "use_local_random_seed", "true"),
				data(CSV, null, "z", "y2", "kind"));
		ExampleSet result = (ExampleSet) out.get("exa");
		// Rows 0 and 5 come from the same group and rows 0 and 6 from different groups.
		assertEquals(nominal(result, 0, "cluster"), nominal(result, 5, "cluster"));
		assertTrue(!nominal(result, 0, "cluster").equals(nominal(result, 6, "cluster")));
		// With two clusters, the two confidences of a row must add up to 1.
		assertEquals(1, value(result, 0, "confidence(cluster_0)") + value(result, 0, "confidence(cluster_1)"), 1e-9);
		assertNotNull(result.getAttributes().getSpecial("score"));
		assertNotNull(result.getAttributes().getSpecial("scorecomponent_1"));
		assertEquals(2, ((MultivariateGaussianMixtureModel) out.get("mod")).getNumberOfClusters());
		// The performance port carries the BIC of the fitted mixture, which must be a finite
		// number.
		assertTrue(Double.isFinite(((PerformanceVector) out.get("performance")).getCriterion("BIC").getAverage()));
	}

	@Test
	void randomForestModelPredictsTheClasses() throws Exception {
		// A leaf size of 1 lets the trees split even this small data; kind is the label and y2 is
		// dropped, so x, y and z are used for training.
		Model model = (Model) run("random_forest", Map.of("number_of_trees", "10", "minimal_leaf_size", "1",
				"use_local_random_seed", "true"), data(CSV, "kind", "y2")).get("model");
		// Applies the model to a fresh copy of the same rows, read from a new file.
		ExampleSet applied = model.apply(data(CSV, "kind", "y2"));
		assertEquals("low", nominal(applied, 0, "prediction(kind)"));
		assertEquals("high", nominal(applied, 7, "prediction(kind)"));
		assertTrue(value(applied, 7, "confidence(high)") > 0.5);
		// After classification the smile.threads property must not be left set; the
		// reproducible-handling test below shows when it gets set.
		assertNull(System.getProperty(SmileHelper.SMILE_THREAD_DESCRIPTOR), "classification leaves smile.threads set");
	}

	@Test
	void gradientBoostedTreesPredictAndGiveWeights() throws Exception {
		// A sample_ratio of 1 lets every tree see all 12 rows.
		Map<String, IOObject> out = run("gradient_boosted_trees", Map.of("number_of_trees", "20", "maximum_nodes", "4",
				"sample_ratio", "1"), data(CSV, "kind", "y2"));
		ExampleSet applied = ((Model) out.get("model")).apply(data(CSV, "kind", "y2"));
		for (int row = 0; row < 12; row++) {
			assertEquals(row < 6 ? "low" : "high", nominal(applied, row, "prediction(kind)"));
		}
		// One weight for each of the regular attributes x, y and z.
		assertEquals(3, ((AttributeWeights) out.get("weights")).size());
	}

	@Test
	void lassoLearnerModelPredictsTheLinearLabel() throws Exception {
		// y2 = 2x + 1 is the label and kind is dropped; a tiny lambda keeps the fit close to the
		// exact line.
		Model model = (Model) run("lasso", Map.of("lambda_(regularization)", "0.001"), data(CSV, "y2", "kind"))
				.get("model");
		ExampleSet applied = model.apply(data(CSV, "y2", "kind"));
		// Row 6 has x = 10.0, so 2 × 10 + 1 = 21.0; row 0 has x = 1.0, giving 3.0.
		assertEquals(21.0, value(applied, 6, "prediction(y2)"), 0.1);
		assertEquals(3.0, value(applied, 0, "prediction(y2)"), 0.1);
	}

	@Test
	void lassoRegressionModelPredictsTheLinearLabel() throws Exception {
		Model model = (Model) run("lasso_regression", Map.of("lambda_(regularization)", "0.001"),
				data(CSV, "y2", "kind")).get("model");
		ExampleSet applied = model.apply(data(CSV, "y2", "kind"));
		// Row 7 has x = 10.3, so 2 × 10.3 + 1 = 21.6.
		assertEquals(21.6, value(applied, 7, "prediction(y2)"), 0.1);
	}

	@Test
	void lassoModelTextsNameTheirElevenAttributes() throws Exception {
		// Eleven attribute names, so the model text has to name attributes beyond the tenth.
		String[] names = { "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa", "lambda" };
		StringBuilder csv = new StringBuilder(String.join(",", names)).append(",label\n");
		for (int row = 0; row < 30; row++) {
			double label = 0;
			for (int col = 0; col < names.length; col++) {
				// Cell values stay in 0 to 10. For example, row 2, column 1 gives (2 × 4 + 1) % 11
				// = 9.
				int value = (row * (col + 3) + col * col) % 11;
				csv.append(value).append(',');
				// The label is an exact weighted sum: the column at index k has weight k + 1.
				label += (col + 1) * value;
			}
			csv.append(label).append('\n');
		}
		for (String key : new String[] { "lasso", "lasso_regression" }) {
			String text = run(key, Map.of(), data(csv.toString(), "label")).get("model").toString();
			// The model text must use the real attribute names, including the last two, rather
			// than the generated forms checked here.
			assertTrue(text.contains("kappa") && text.contains("lambda") && !text.contains("alpha0") && !text.contains("Var "), text);
		}
	}

	@Test
	void compareDistributionsRunsEveryTestType() throws Exception {
		// kind is dropped, leaving x, y, z and y2: four attributes to compare.
		ExampleSet left = data(CSV, null, "kind");
		// Only the line that starts with "1.0," matches, because "\n10.0," does not. So only row
		// 0's x changes to 1.5, and y, z and y2 stay identical.
		ExampleSet right = data(CSV.replace("\n1.0,", "\n1.5,"), null, "kind");
		// The Kolmogorov–Smirnov name contains an en dash, and the parameter value must match it
		// exactly.
		for (String test : new String[] { "Chi-Square", "Kolmogorov\u2013Smirnov", "F-Test", "T-Test", "Kullback-Leibler",
				"Jensen-Shannon" }) {
			Map<String, IOObject> out = run("compare_distributions", Map.of("test_type", test, "number_of_bins", "3"),
					left, right);
			AttributeWeights weights = (AttributeWeights) out.get("wei");
			assertEquals(4, weights.size(), test);
			assertTrue(Double.isFinite(weights.getWeight("x")), test);
			// the same values give p-value 1 or divergence 0
			boolean divergence = test.startsWith("K") && !test.startsWith("Ko") || test.startsWith("J");
			assertEquals(divergence ? 0 : 1, weights.getWeight("y"), 1e-6, test);
			// The collection port delivers as many entries as there are compared attributes.
			assertEquals(4, ((IOObjectCollection<?>) out.get("col")).size(), test);
		}
	}

	@Test
	void smileExtensionLoadsAndRunsFromAProcessFile() throws Exception {
		// The second start returns the extension list; smile must be in it and must not be
		// refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(extension -> extension.getId().equals("smile") && !extension.isRefused()));
		File csv = dir.resolve("numbers.csv").toFile();
		Files.writeString(csv.toPath(), "a,b\n1,2\n2,4.1\n3,5.9\n4,8.2\n", StandardCharsets.UTF_8);
		File process = dir.resolve("ppca.xml").toFile();
		// A minimal process: one PPCA operator with one component, fed from input 1 and sending
		// its example set to result 1.
		Files.writeString(process.toPath(), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"smile:probabilistic_pca\" name=\"PPCA\"><parameter key=\"number_of_components\" value=\"1\"/>"
				+ "</operator><connect from_port=\"input 1\" to_op=\"PPCA\" to_port=\"example set input\"/>"
				+ "<connect from_op=\"PPCA\" from_port=\"example set output\" to_port=\"result 1\"/></process></operator></process>",
				StandardCharsets.UTF_8);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The exit code must be 0; the results are printed into the byte buffer rather than to the
		// console.
		assertEquals(0, Launcher.run(process, java.util.List.of(csv), new java.io.PrintStream(out, true, StandardCharsets.UTF_8)));
		// The first non-blank line printed is expected to be the name of the only component.
		assertEquals("ppc_1", out.toString(StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank()).findFirst().get().trim());
	}

	// --- rules and error paths ---

	@Test
	void metaDataAnnounceWhatTheOperatorsAdd() throws Exception {
		Operator mixture = OperatorService.createOperator("smile:gaussian_mixture_clustering");
		mixture.setParameter("use_bic_optimization", "false");
		mixture.setParameter("number_of_components", "2");
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(mixture);
		process.getRootOperator().getProcessInput(1).connectTo(mixture.getInputPorts().getPortByIndex(0));
		// Meta data built from numeric() is pushed into the input port directly, so the output
		// meta data is derived without running the process.
		mixture.getInputPorts().getPortByIndex(0).receiveMD(new ExampleSetMetaData(numeric()));
		mixture.transformMetaData();
		ExampleSetMetaData emd = (ExampleSetMetaData) mixture.getOutputPorts().getPortByName("exa").getMetaData();
		// The cluster attribute must carry the "cluster" role already at design time.
		assertEquals("cluster", emd.getAttributeByName("cluster").getRole());
		assertNotNull(emd.getAttributeByRole("confidence_cluster_1"));
		assertNotNull(emd.getAttributeByName("score"));
		Operator ppca = OperatorService.createOperator("smile:probabilistic_pca");
		// Five components are asked for, but the input has only three regular attributes.
		ppca.setParameter("number_of_components", "5");
		ppca.getInputPorts().getPortByIndex(0).receiveMD(new ExampleSetMetaData(numeric()));
		ppca.transformMetaData();
		emd = (ExampleSetMetaData) ppca.getOutputPorts().getPortByName("example set output").getMetaData();
		// capped at the three regular attributes, which are removed
		assertEquals(java.util.List.of("ppc_1", "ppc_2", "ppc_3"),
				emd.getAllAttributes().stream().map(a -> a.getName()).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void missingValuesGiveTheOperatorsOwnErrors() throws Exception {
		// Row 1's x becomes "?", which the tests below treat as a missing value.
		String withMissing = CSV.replace("\n1.3,0.9,", "\n?,0.9,");
		for (String key : new String[] { "g_means", "gaussian_mixture_clustering" }) {
			UserError error = assertThrows(UserError.class, () -> run(key, Map.of(), data(withMissing, null, "y2", "kind")));
			// Both clustering operators must fail with error code 139 instead of running.
			assertEquals(139, error.getCode(), key);
		}
		// the host's check (error 139) names the operator
		UserError gMeans = assertThrows(UserError.class, () -> run("g_means", Map.of(), data(withMissing, null, "y2", "kind")));
		assertEquals("The data has missing values, which are not allowed here (smile:g_means).", gMeans.getMessage());
		// the learners declare no MISSING_VALUES capability, and the learner's check refuses the data
		for (String key : new String[] { "random_forest", "lasso_regression" }) {
			// Here y is the label, with y2 and kind dropped, so only x and z are regular and x has
			// the gap.
			UserError error = assertThrows(UserError.class, () -> run(key, Map.of(), data(withMissing, "y", "y2", "kind")));
			assertTrue(error.getMessage().contains("MISSING_VALUES"), key + ": " + error.getMessage());
		}
		UserError error = assertThrows(UserError.class,
				() -> run("compare_distributions", Map.of(), data(withMissing, null, "kind"), numeric()));
		assertEquals(139, error.getCode());
		assertEquals("x", error.getArguments()[0]);
	}

	@Test
	void lassoRefusesClassification() throws Exception {
		// A nominal label (kind) must be refused; the check looks for a substring of the
		// capability name in the message.
		UserError error = assertThrows(UserError.class, () -> run("lasso", Map.of(), data(CSV, "kind", "y2")));
		assertTrue(error.getMessage().contains("MINAL_LABEL"), error.getMessage());
	}

	@Test
	void reproducibleHandlingFollowsWhicheverParametersTheOperatorHas() throws Exception {
		Operator tsne = OperatorService.createOperator("smile:tsne");
		// The tsne operator has the reproducible parameter, and setting it makes
		// handleReproducible return true and set smile.threads to "1".
		tsne.setParameter(SmileHelper.PARAMETER_REPRODUCIBLE, "true");
		assertTrue(SmileHelper.handleReproducible(tsne));
		assertEquals("1", System.getProperty(SmileHelper.SMILE_THREAD_DESCRIPTOR));
		Operator forest = OperatorService.createOperator("smile:random_forest");
		// The random forest without a local seed reports false, and afterwards the property no
		// longer holds "1".
		assertTrue(!SmileHelper.handleReproducible(forest));
		assertTrue(!"1".equals(System.getProperty(SmileHelper.SMILE_THREAD_DESCRIPTOR)));
		forest.setParameter("use_local_random_seed", "true");
		// For the random forest, a local seed alone is enough to count as reproducible.
		assertTrue(SmileHelper.handleReproducible(forest));
		// Clears the property so later tests, such as the random forest check, do not see it.
		SmileHelper.clearSmileThreads();
	}
}
