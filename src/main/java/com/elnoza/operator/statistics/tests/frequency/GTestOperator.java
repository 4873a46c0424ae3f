/*
 * Runs a G-test per pair of nominal attributes, comparing how often each value occurs in example
 * set A against how often it occurs in example set B. doWork first picks the attribute pairs,
 * either from the user's list or by matching equal names across both sets. For each pair it
 * tallies per-value counts (optionally weighted) from both sets into one map, flattens them into
 * two aligned arrays, and hands them to the commons-math GTest. Each pair yields one result row
 * with the statistic, p-value and rejection flag. Both inputs are passed through unchanged.
 */
package com.elnoza.operator.statistics.tests.frequency;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.FrequencyPair;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.math3.stat.inference.GTest;

/**
 * This operator performs a gTest to compare two sets of nominal values. The frequencies over the
 * whole sets are compared against each other.
 * 
 */
public class GTestOperator extends LicensedOperator {

	/**
	 * Result column names, shared by the static metadata creator and the creator built in doWork
	 * so the declared and delivered columns match.
	 */
	private static final String ATTRIBUTE_P_VALUE = "p_value";

	private static final String ATTRIBUTE_STATISTIC = "test_statistic";

	private static final String ATTRIBUTE_A_ATTRIBUTE = "a_attribute";

	private static final String ATTRIBUTE_B_ATTRIBUTE = "b_attribute";

	private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";

	/**
	 * Parameter keys; the sample list holds pairs whose first entry names an attribute of set A
	 * and whose second names an attribute of set B.
	 */
	public static final String PARAMETER_SPECIFY_SAMPLES = "specify_samples";

	public static final String PARAMETER_SAMPLE_ATTRIBUTES = "sample_attributes";

	public static final String PARAMETER_SAMPLE_ATTRIBUTE_A = "attribute_X";

	public static final String PARAMETER_SAMPLE_ATTRIBUTE_B = "attribute_Y";

	public static final String PARAMETER_ALPHA = "confidence_level";

	public static final String PARAMETER_USE_WEIGHTS = "use_weights";

	private final InputPort exampleSetAInput = getInputPorts().createPort("example set a input");

	private final InputPort exampleSetBInput = getInputPorts().createPort("example set b input");

	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");

	private final OutputPort exampleSetAOutput = getOutputPorts().createPort("example set a output");

	private final OutputPort exampleSetBOutput = getOutputPorts().createPort("example set b output");

	/**
	 * Used only to declare the statistics output's metadata at design time; the rows themselves
	 * come from a fresh creator in doWork with the same column names and types.
	 */
	private static final ExampleSetCreator RESULT_MD_CREATOR =
			new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE,
					ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL,
					Ontology.BINOMINAL });

	/**
	 * Registers an example-set check on both inputs, fixed metadata for the statistics port, and
	 * pass-through metadata so each input's metadata flows to its matching output.
	 */
	public GTestOperator(OperatorDescription description) {
		super(description);
		exampleSetAInput.addPrecondition(new ExampleSetPrecondition(exampleSetAInput));
		exampleSetBInput.addPrecondition(new ExampleSetPrecondition(exampleSetBInput));

		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));

		getTransformer().addPassThroughRule(exampleSetAInput, exampleSetAOutput);
		getTransformer().addPassThroughRule(exampleSetBInput, exampleSetBOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet setA = exampleSetAInput.getData(ExampleSet.class);
		ExampleSet setB = exampleSetBInput.getData(ExampleSet.class);

		// Without a license, the run fails if either input has more than 250 rows, e.g. 300 rows
		// in set A and 10 in set B.
		if (!isLicensed && (setA.size() > 250 || setB.size() > 250)) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 250);
		}

		double alpha = getParameterAsDouble(PARAMETER_ALPHA);
		boolean useWeights = getParameterAsBoolean(PARAMETER_USE_WEIGHTS);
		Attribute weightAttributeA = null;
		Attribute weightAttributeB = null;
		// When weights are enabled, each set is checked for its own weight attribute; a set
		// without one still counts each example as 1 in the loops below.
		if (useWeights) {
			weightAttributeA = setA.getAttributes().getWeight();
			weightAttributeB = setB.getAttributes().getWeight();
		}

		// Insertion order decides the order of result rows. If the same A attribute is listed
		// twice, put replaces its B partner but keeps its first position, so only the last pairing
		// is tested.
		Map<Attribute, Attribute> sampleGroups = new LinkedHashMap<>();
		// specify samples
		if (getParameterAsBoolean(PARAMETER_SPECIFY_SAMPLES)) {
			List<String[]> sampleAttributes = getParameterList(PARAMETER_SAMPLE_ATTRIBUTES);
			for (String[] matching : sampleAttributes) {
				// Names are looked up in their own set: the first list entry in set A, the second
				// in set B.
				Attribute attributeA = setA.getAttributes().get(matching[0]);
				Attribute attributeB = setB.getAttributes().get(matching[1]);
				if (attributeA == null) {
					throw new UserError(this, 160, matching[0]);
				}
				if (attributeB == null) {
					throw new UserError(this, 160, matching[1]);
				}
				if (!attributeA.isNominal()) {
					throw new UserError(this, 119, attributeA.getName(), getName());
				}
				if (!attributeB.isNominal()) {
					throw new UserError(this, 119, attributeB.getName(), getName());
				}
				sampleGroups.put(attributeA, attributeB);
			}
		}
		// compare all nominal attributes with the same name in both sets
		else {
			// Only attributes present by name in both sets and nominal in both are paired; all
			// others are silently skipped.
			for (Attribute attributeA : setA.getAttributes()) {
				Attribute attributeB = setB.getAttributes().get(attributeA.getName());
				if (attributeB != null) {
					if (attributeA.isNominal() && attributeB.isNominal()) {
						sampleGroups.put(attributeA, attributeB);
					}
				}
			}
		}
		// Mirrors RESULT_MD_CREATOR's columns; each committed row below becomes one row of the
		// delivered statistics set.
		ExampleSetCreator result =
				new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE,
						ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL,
						Ontology.BINOMINAL });
		// count the value frequencies of both sets for each sample group
		for (Entry<Attribute, Attribute> sampleGroup : sampleGroups.entrySet()) {
			// One map per pair, keyed by nominal value, so a value that occurs in only one set
			// still gets an entry whose other count is never incremented.
			Map<String, FrequencyPair> frequencies = new HashMap<>();
			for (Example example : setA) {
				String nominalValue = example.getNominalValue(sampleGroup.getKey());
				FrequencyPair frequency = frequencies.get(nominalValue);
				if (frequency == null) {
					frequency = new FrequencyPair();
					frequencies.put(nominalValue, frequency);
				}
				if (useWeights && weightAttributeA != null) {
					double weightDouble = example.getValue(weightAttributeA);
					// The cast truncates toward zero, so the difference is non-zero exactly when
					// the weight has a fraction: 3.0 passes with 3, while 2.5 gives 0.5 and -1.5
					// gives -0.5, both of which raise the error.
					int weightInt = (int) weightDouble;
					// the g test only accepts integer frequencies. So we'll ensure they are
					// really just integers. If not, an error will be thrown
					if (weightDouble - weightInt != 0) {
						throw new UserError(this, "statistics.5");
					}
					frequency.frequencyA += weightInt;
				} else {
					frequency.frequencyA++;
				}
			}
			// Same tally as for set A, but reading the B attribute and adding to the B count of
			// the shared map entry.
			for (Example example : setB) {
				String nominalValue = example.getNominalValue(sampleGroup.getValue());
				FrequencyPair frequency = frequencies.get(nominalValue);
				if (frequency == null) {
					frequency = new FrequencyPair();
					frequencies.put(nominalValue, frequency);
				}
				if (useWeights && weightAttributeB != null) {
					double weightDouble = example.getValue(weightAttributeB);
					int weightInt = (int) weightDouble;
					// the g test only accepts integer frequencies. So we'll ensure they are
					// really just integers. If not, an error will be thrown
					if (weightDouble - weightInt != 0) {
						throw new UserError(this, "statistics.5");
					}
					frequency.frequencyB += weightInt;
				} else {
					frequency.frequencyB++;
				}
			}

			// Both arrays are filled in the same pass over the map, so index i refers to the same
			// nominal value in each, even though the HashMap order itself is arbitrary.
			long[] frequenciesA = new long[frequencies.size()];
			long[] frequenciesB = new long[frequencies.size()];
			int i = 0;
			for (Entry<String, FrequencyPair> entry : frequencies.entrySet()) {
				frequenciesA[i] = entry.getValue().frequencyA;
				frequenciesB[i] = entry.getValue().frequencyB;
				i++;
			}
			// At least two distinct values across both sets are required. For example, if every
			// example in both sets has the value "yes", there is only one category and the run
			// stops here.
			if (frequenciesA.length < 2) {
				throw new UserError(this, "insufficient_values");
			}
			GTest test = new GTest();
			// Both calls get the same aligned arrays; the first returns the G statistic and the
			// second its p-value.
			double statistic = test.gDataSetsComparison(frequenciesA, frequenciesB);
			double pValue = test.gTestDataSetsComparison(frequenciesA, frequenciesB);

			// Strict comparison: with alpha 0.05, a p-value of exactly 0.05 does not reject.
			boolean nullHypothesisRejected = pValue < alpha;

			result.setValue(ATTRIBUTE_A_ATTRIBUTE, sampleGroup.getKey().getName());
			result.setValue(ATTRIBUTE_B_ATTRIBUTE, sampleGroup.getValue().getName());
			result.setValue(ATTRIBUTE_P_VALUE, pValue);
			result.setValue(ATTRIBUTE_STATISTIC, statistic);
			result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
			// Commits the row and starts the next one, so all five setValue calls must come before
			// it.
			result.commit();
		}
		// The inputs are delivered unchanged; the statistics set is built only after every pair
		// has been tested.
		exampleSetAOutput.deliver(setA);
		exampleSetBOutput.deliver(setB);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeBoolean(
				PARAMETER_SPECIFY_SAMPLES,
				"If checked, you can specify which attributes of set A are compared with which attributes of set B. Otherwise all attributes with same name are compared.",
				false, false);
		types.add(type);
		// Each list entry is an attribute chooser bound to set A's port followed by one bound to
		// set B's port, which gives the two-element arrays read in doWork.
		type = new ParameterTypeList(
				PARAMETER_SAMPLE_ATTRIBUTES,
				"With this list you can specify which attributes of set A should be tested against which attributes of set B.",
				new ParameterTypeAttribute(
						PARAMETER_SAMPLE_ATTRIBUTE_A,
						"The values of this attribute will create the set A for the test. It will be tested against the values of the B attribute.",
						exampleSetAInput, Ontology.NOMINAL),
				new ParameterTypeAttribute(
						PARAMETER_SAMPLE_ATTRIBUTE_B,
						"The values of this attribute will create the set B for the test. It will be tested against the values of the A attribute.",
						exampleSetBInput, Ontology.NOMINAL));
		// The list is shown only while specify_samples is checked, matching doWork, which reads it
		// only in that case.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_SAMPLES, true, true));
		types.add(type);
		// Bounded to 0.0 to 0.5 with default 0.05; doWork rejects when the p-value is below this
		// value.
		types.add(new ParameterTypeDouble(
				PARAMETER_ALPHA,
				"Performs a test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.",
				0.0, 0.5, 0.05, false));

		// Defaults to unchecked, so each example counts once unless the user opts into weights.
		types.add(new ParameterTypeBoolean(
				PARAMETER_USE_WEIGHTS,
				"If checked and there is an attribute with special role weight present, it's value will be used for computing the frequencies. Make sure that there are only integer numbers in the weight. Otherwise an error will be thrown.",
				false, false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Ties the license check in LicensedOperator to the statistics extension's product.
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}


}
