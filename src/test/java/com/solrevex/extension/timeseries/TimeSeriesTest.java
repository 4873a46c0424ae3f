/*
 * Runs time series operators one at a time in a minimal process and compares their output columns
 * with hand-built or independently computed values. series builds a one-column example set named
 * x, create makes an operator from its key with parameters given as key-value pairs, and run wires
 * process input 1 through the operator's example set port to result 1. column reads an attribute
 * back for the tolerant array check at the end. Expected correlation values are derived here from
 * the biased autocovariance and the Yule-Walker equations solved with Commons Math. Further tests
 * check the refused extension init and how a multi-label model names its predictions in data and
 * meta data.
 */
package com.solrevex.extension.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.timeseries.metadata.MultiLabelModelMetaData;
import com.solrevex.extension.timeseries.operator.multi_label_model.MultiLabelModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.tools.Ontology;

/** The time series operators, created from the extension list and run in a process. */
class TimeSeriesTest {

	/**
	 * Short alias so missing entries line up in the expected arrays.
	 */
	private static final double NaN = Double.NaN;

	/** Alternating base line with a spike up at 12 and one down at 16. */
	private static final double[] SPIKES = { 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 10, 2, 1, 2, -8, 2, 1, 2 };

	@BeforeAll
	static void start() throws Exception {
		// Started once, before any operator is created.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	private static ExampleSet series(double... values) {
		// Each value becomes one row of a single real attribute x, so column(result, "x") returns
		// the input.
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(x);
		for (double v : values) {
			builder.addRow(new double[] { v });
		}
		return builder.build();
	}

	private static Operator create(String key, String... parameters) throws Exception {
		Operator operator = OperatorService.createOperator("time_series:" + key);
		// Parameters come in key, value pairs: create("k", "lag", "5") sets lag to 5; an odd count
		// throws an ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		return operator;
	}

	/** Runs the operator on the example set in a process and returns what its output port delivers. */
	private static ExampleSet run(Operator operator, String outputPort, ExampleSet input) throws Exception {
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		// Every operator used here must have an input port named "example set".
		process.getRootOperator().getProcessInput(1).connectTo(operator.getInputPorts().getPortByName("example set"));
		operator.getOutputPorts().getPortByName(outputPort).connectTo(process.getRootOperator().getProcessResult(1));
		IOContainer results = process.run(new IOContainer(input));
		return (ExampleSet) results.getElementAt(0);
	}

	private static double[] column(ExampleSet set, String name) {
		Attribute attribute = set.getAttributes().get(name);
		// Fails with the attribute's name rather than a null pointer further down.
		assertTrue(attribute != null, "no attribute " + name);
		double[] values = new double[set.size()];
		int i = 0;
		for (Example example : set) {
			values[i++] = example.getValue(attribute);
		}
		return values;
	}

	/**
	 * Each lag k sums the n − k products of deviations from the overall mean and divides by n, not
	 * n − k. For x = {1, 3, 2, 5, 4, 6, 3, 7} the mean is 3.875 and gamma[0] = 28.875 / 8 =
	 * 3.609375.
	 */
	private static double[] autoCovariances(double[] x, int maxLag) {
		double mean = 0;
		for (double v : x) {
			// Dividing each term gives the sum over n, up to rounding.
			mean += v / x.length;
		}
		double[] gamma = new double[maxLag + 1];
		for (int k = 0; k <= maxLag; k++) {
			for (int t = 0; t + k < x.length; t++) {
				gamma[k] += (x[t] - mean) * (x[t + k] - mean) / x.length;
			}
		}
		return gamma;
	}

	@Test
	void evaluationFunctionsMatchTheirDefinitions() throws Exception {
		double[] x = { 1, 3, 2, 5, 4, 6, 3, 7 };
		int maxLag = 3;
		double[] gamma = autoCovariances(x, maxLag);
		double[] acvf = new double[maxLag];
		double[] acf = new double[maxLag];
		double[] pacf = new double[maxLag];
		// Lag 0 is left out, so each function is expected for lags 1 to 3 only.
		for (int k = 1; k <= maxLag; k++) {
			acvf[k - 1] = gamma[k];
			acf[k - 1] = gamma[k] / gamma[0];
			// the last coefficient of the AR(k) fit from the Yule-Walker equations R a = r
			double[][] r = new double[k][k];
			double[] rhs = new double[k];
			for (int i = 0; i < k; i++) {
				for (int j = 0; j < k; j++) {
					r[i][j] = gamma[Math.abs(i - j)] / gamma[0];
				}
				rhs[i] = gamma[i + 1] / gamma[0];
			}
			pacf[k - 1] = new LUDecomposition(new Array2DRowRealMatrix(r)).getSolver().solve(new ArrayRealVector(rhs))
					.getEntry(k - 1);
		}
		// Each pair is the function parameter's value and the name of the attribute it yields from
		// x.
		String[][] functions = { { "autocorrelation", "x_acf" }, { "partial autocorrelation", "x_pacf" },
				{ "autocovariance", "x_acvf" } };
		double[][] expected = { acf, pacf, acvf };
		for (int f = 0; f < functions.length; f++) {
			ExampleSet result = run(create("evaluation_function", "function", functions[f][0], "maximum_lag", "3"),
					"evaluated function", series(x));
			// allSize counts special attributes too, so the result holds only the evaluated
			// function and not x.
			assertEquals(1, result.getAttributes().allSize());
			assertArrayEquals(expected[f], column(result, functions[f][1]));
		}
	}

	@Test
	void zScorePeakTransformationMarksTheSpikes() throws Exception {
		// Both peak types are searched, so the spike up and the spike down are both found.
		Operator operator = create("z_score_peak_transformation", "lag", "5", "threshold", "3",
				"peak_types", "maxima and minima");
		ExampleSet result = run(operator, "peak transformed example set", series(SPIKES));
		double[] indicator = new double[SPIKES.length];
		// Up peaks are marked 1, down peaks -1, every other row 0.
		indicator[12] = 1;
		indicator[16] = -1;
		assertArrayEquals(indicator, column(result, "x_indicator"));
		double[] peaked = column(result, "x_peaked");
		assertEquals(10, peaked[12]);
		assertEquals(-8, peaked[16]);
		// x_peaked copies x only at the two peaks and is NaN elsewhere.
		assertEquals(2, java.util.Arrays.stream(peaked).filter(v -> !Double.isNaN(v)).count());
		assertArrayEquals(SPIKES, column(result, "x"));

		// the meta data names the peaked series apart from the indicator
		operator.getInputPorts().getPortByName("example set").receiveMD(new ExampleSetMetaData(series(SPIKES)));
		operator.transformMetaData();
		ExampleSetMetaData md = (ExampleSetMetaData) operator.getOutputPorts().getPortByName("peak transformed example set")
				.getMetaData();
		List<String> names = new ArrayList<>();
		md.getAllAttributes().forEach(a -> names.add(a.getName()));
		assertEquals(List.of("x", "x_indicator", "x_peaked"), names);
	}

	@Test
	void highestPeakTransformationMarksTheHighestPeakArea() throws Exception {
		double[] x = { 1, 2, 9, 7, 8, 3, 1, 1, 6, 1 };
		ExampleSet result = run(create("highest_peak_transformation", "number_of_peaks", "1", "peak_types", "only maxima",
				"sloppy_values", "0", "minimum_change", "0.1"), "peak transformed example set", series(x));
		// from the 9 the area grows while the values fall: 2, 1 to the left, 7 to the right (8 rises)
		assertArrayEquals(new double[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 }, column(result, "x_indicator"));
		// Rows outside the area are NaN in the peaked series, where the indicator has 0; inside
		// they keep x.
		assertArrayEquals(new double[] { 1, 2, 9, 7, NaN, NaN, NaN, NaN, NaN, NaN }, column(result, "x_peaked"));
	}

	@Test
	void zScorePeakDetectionAddsSignals() throws Exception {
		ExampleSet result = run(create("z_score_peak_detection", "lag", "5", "threshold", "3"), "example set",
				series(SPIKES));
		double[] signals = new double[SPIKES.length];
		// The first 5 rows, as many as the lag, get NaN instead of 0.
		java.util.Arrays.fill(signals, 0, 5, NaN);
		signals[12] = 1;
		signals[16] = -1;
		assertArrayEquals(signals, column(result, "x_Zscore_peaks"));
		// The detection adds its column and leaves x untouched.
		assertArrayEquals(SPIKES, column(result, "x"));
	}

	@Test
	void startReportsTheInitRefused() throws Exception {
		List<Launcher.Extension> extensions = Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		assertTrue(extensions.stream().anyMatch(e -> e.getId().equals("time_series") && e.isRefused()));
		Throwable error = assertThrows(Throwable.class, PluginInitTimeSeriesExtension::initPlugin);
		String causes = "";
		// Joins the toString of every cause so the text is found at any depth of the chain.
		for (Throwable t = error; t != null; t = t.getCause()) {
			causes += t + "\n";
		}
		assertTrue(causes.contains("PluginInitConcurrency, com.solrevex.extension.timeseries.PluginInitTimeSeriesExtension"), causes);
	}

	@Test
	void initPluginRegistrationGivesMultiLabelMetaData() throws Exception {
		// PluginInitTimeSeriesExtension's signature check refuses: this is what its initPlugin registers, then the job
		// behind it.
		MetaDataFactory.registerIOObjectMetaData(MultiLabelModel.class, MultiLabelModelMetaData.class);
		MetaData md = MetaData.forIOObject(multiLabelModel());

		assertInstanceOf(MultiLabelModelMetaData.class, md);
		assertTrue(md.getDescription().contains("trained for 2 label attributes"), md.getDescription());
		// Applied to meta data holding only v, matching the data in the next test.
		ExampleSetMetaData applied = ((MultiLabelModelMetaData) md)
				.apply(new ExampleSetMetaData(List.of(new AttributeMetaData("v", Ontology.REAL))), null);
		// each label's prediction keeps a role of its own
		assertEquals("prediction(a)", applied.getAttributeByRole("prediction_a").getName());
		assertEquals("prediction(b)", applied.getAttributeByRole("prediction_b").getName());
		// The confidence role joins the label name and its nominal value yes.
		assertEquals("confidence_a(yes)", applied.getAttributeByRole("confidence_a_yes").getName());
	}

	/** A model trained for the labels a (nominal: yes, no) and b (real) on the attributes a, b and v. */
	private static MultiLabelModel multiLabelModel() {
		Attribute a = AttributeFactory.createAttribute("a", Ontology.NOMINAL);
		// Mapping yes first gives it index 0, the value Learnt predicts, so prediction(a) reads
		// "yes".
		a.getMapping().mapString("yes");
		a.getMapping().mapString("no");
		Attribute b = AttributeFactory.createAttribute("b", Ontology.REAL);
		Attribute v = AttributeFactory.createAttribute("v", Ontology.REAL);
		LinkedHashMap<String, PredictionModel> models = new LinkedHashMap<>();
		// Each sub-model's header marks its own label attribute; the LinkedHashMap keeps a before
		// b.
		models.put("a", new Learnt(ExampleSets.from(a, b, v).withRole(a, "label").build()));
		models.put("b", new Learnt(ExampleSets.from(a, b, v).withRole(b, "label").build()));
		// The model's own header has all three attributes and no label role.
		return new MultiLabelModel(ExampleSets.from(a, b, v).build(), models);
	}

	@Test
	void multiLabelModelKeepsThePredictionsOfEveryLabel() throws Exception {
		ExampleSet applied = multiLabelModel()
				.apply(ExampleSets.from(AttributeFactory.createAttribute("v", Ontology.REAL)).addRow(new double[] { 3 }).build());

		// the data names each label's prediction as its meta data does
		assertEquals("prediction(a)", applied.getAttributes().getSpecial("prediction_a").getName());
		assertEquals("yes", applied.getExample(0).getValueAsString(applied.getAttributes().getSpecial("prediction_a")));
		assertEquals("prediction(b)", applied.getAttributes().getSpecial("prediction_b").getName());
		assertEquals("confidence_a(yes)", applied.getAttributes().getSpecial("confidence_a_yes").getName());
	}

	/** Predicts the first value of its label for every example. */
	private static final class Learnt extends PredictionModel {
		private static final long serialVersionUID = 1L;

		Learnt(ExampleSet header) {
			super(header);
		}

		@Override
		public ExampleSet performPrediction(ExampleSet exampleSet, com.solrevex.example.Attribute predictedLabel) {
			for (Example example : exampleSet) {
				// Internal value 0 is the first mapped value for a nominal label and 0.0 for a
				// real one.
				example.setValue(predictedLabel, 0);
			}
			return exampleSet;
		}
	}

	@Test
	void invalidValuesAndTooLargeLags() throws Exception {
		ExampleSet missing = series(1, 2, NaN, 4, 5, 3);
		// Partial autocorrelation on a series with a missing value at index 2 is refused with the
		// missing-value error.
		UserError error = assertThrows(UserError.class, () -> run(create("evaluation_function", "function",
				"partial autocorrelation", "maximum_lag", "2"), "evaluated function", missing));
		assertEquals("time_series_extension.parameter.missing_value", error.getErrorIdentifier());

		// With default parameters the missing value makes the transformation fail.
		error = assertThrows(UserError.class, () -> run(create("highest_peak_transformation"),
				"peak transformed example set", missing));
		assertEquals("time_series_extension.execution.transformation_failed", error.getErrorIdentifier());
		// skipped, the missing value is no peak and the rest is still searched
		ExampleSet result = run(create("highest_peak_transformation", "ignore_invalid_values", "true",
				"number_of_peaks", "1", "peak_types", "only maxima", "sloppy_values", "1", "minimum_change", "0.7"),
				"peak transformed example set", missing);
		// the area around 5 passes the 4 (too small a fall) and the missing value, which stays unmarked
		assertArrayEquals(new double[] { 0, 1, 0, 1, 1, 1 }, column(result, "x_indicator"));

		error = assertThrows(UserError.class, () -> run(create("evaluation_function", "maximum_lag", "7"),
				"evaluated function", missing));
		// A maximum lag of 7 on 6 values is refused.
		assertEquals("time_series_extension.parameter.timeseries_length_larger_than_parameter", error.getErrorIdentifier());
		error = assertThrows(UserError.class, () -> run(create("z_score_peak_detection", "lag", "6"), "example set",
				missing));
		// For the z-score detection a lag of 6, equal to the series length, is refused too.
		assertEquals("time_series_extension.parameter.timeseries_length_larger_than_parameter", error.getErrorIdentifier());
	}

	@Test
	void sloppyValuesLetTheAreaPassAFewRises() throws Exception {
		double[] x = { 1, 2, 9, 7, 8, 3, 1, 1, 6, 1 };
		ExampleSet result = run(create("highest_peak_transformation", "number_of_peaks", "1", "peak_types", "only maxima",
				"sloppy_values", "1", "minimum_change", "0.1"), "peak transformed example set", series(x));
		// the 8 is passed over; the area ends before 1 (no fall), 6 (a rise): two misses in a row
		assertArrayEquals(new double[] { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0 }, column(result, "x_indicator"));
	}

	/**
	 * JUnit's delta comparison treats NaN as equal to NaN, so expected NaN entries match; every
	 * other pair must agree within 1e-9.
	 */
	private static void assertArrayEquals(double[] expected, double[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], actual[i], 1e-9, "at " + i);
		}
	}
}
