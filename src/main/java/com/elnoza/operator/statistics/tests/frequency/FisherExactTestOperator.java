/*
 * Compares the value frequencies of paired nominal attributes across two example sets with the
 * commons-math chi-square test for two data sets. Pairs come from an explicit parameter list or
 * from attributes that share a name and are nominal in both sets. For each pair, counts per
 * nominal value are gathered from both sets, either one per row or as integer weights. The counts
 * feed the statistic and p-value, and each pair becomes one result row. Both inputs are passed
 * through unchanged, and the result set goes to the statistics port.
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

import org.apache.commons.math3.stat.inference.ChiSquareTest;

/**
 * This Operator takes two ExampleSets as input and compares the frequency distributions of
 * nominal attributes of both sets (matched by name or as specified) with a chi-square test.
 * 
 */
public class FisherExactTestOperator extends LicensedOperator {

	/**
	 * Result column names; the metadata creator and the creator in doWork list them in the same
	 * order with matching types, so both must change together.
	 */
	private static final String ATTRIBUTE_P_VALUE = "p_value";
	private static final String ATTRIBUTE_STATISTIC = "test_statistic";
	private static final String ATTRIBUTE_A_ATTRIBUTE = "a_attribute";
	private static final String ATTRIBUTE_B_ATTRIBUTE = "b_attribute";
	private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";

	public static final String PARAMETER_SPECIFY_SAMPLES = "specify_samples";
	public static final String PARAMETER_SAMPLE_ATTRIBUTES = "sample_attributes";
	public static final String PARAMETER_SAMPLE_ATTRIBUTE_A = "attribute_X";
	public static final String PARAMETER_SAMPLE_ATTRIBUTE_B = "attribute_Y";
	public static final String PARAMETER_ALPHA = "confidence_level";
	public static final String PARAMETER_USE_WEIGHTS = "use_weights";

	/**
	 * Used only to describe the output metadata; doWork builds its own creator with the same
	 * columns for the actual rows.
	 */
	private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE,ATTRIBUTE_STATISTIC,ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] {Ontology.POLYNOMINAL,Ontology.POLYNOMINAL,Ontology.REAL,Ontology.REAL,Ontology.BINOMINAL });

	private final InputPort exampleSetAInput = getInputPorts().createPort("example set a input");
	private final InputPort exampleSetBInput = getInputPorts().createPort("example set b input");
	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
	private final OutputPort exampleSetAOutput = getOutputPorts().createPort("example set a output");
	private final OutputPort exampleSetBOutput = getOutputPorts().createPort("example set b output");

	public FisherExactTestOperator(OperatorDescription description) {
		super(description);

		exampleSetAInput.addPrecondition(new ExampleSetPrecondition(exampleSetAInput));
		exampleSetBInput.addPrecondition(new ExampleSetPrecondition(exampleSetBInput));
		// The statistics port always advertises the fixed five-column layout, whatever attributes
		// the inputs hold.
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetAInput, exampleSetAOutput);
		getTransformer().addPassThroughRule(exampleSetBInput, exampleSetBOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet setA = exampleSetAInput.getData(ExampleSet.class);
		ExampleSet setB = exampleSetBInput.getData(ExampleSet.class);

		// Without a license, either set having more than 250 rows is an error; exactly 250 is
		// allowed.
		if (!isLicensed) {
			if (setA.size() > 250 || setB.size() > 250) {
				throw new UserError(this, "statistics.license_exceeded_data_size", 250);
			}
		}

		double alpha = getParameterAsDouble(PARAMETER_ALPHA);
		boolean useWeights = getParameterAsBoolean(PARAMETER_USE_WEIGHTS);

		// collect weight attributes and the attribute pairs to compare
		Attribute weightAttributeA = null;
		Attribute weightAttributeB = null;
		if (useWeights) {
			weightAttributeA = setA.getAttributes().getWeight();
			weightAttributeB = setB.getAttributes().getWeight();
		}
		// Insertion order fixes the order of result rows; keys are attributes of set A, so listing
		// the same A attribute twice keeps only the last B partner.
		Map<Attribute, Attribute> sampleGroups = new LinkedHashMap<>();
		if (getParameterAsBoolean(PARAMETER_SPECIFY_SAMPLES)) {
			List<String[]> sampleAttributes = getParameterList(PARAMETER_SAMPLE_ATTRIBUTES);
			for (String[] matching : sampleAttributes) {
				Attribute attributeA = setA.getAttributes().get(matching[0]);
				Attribute attributeB = setB.getAttributes().get(matching[1]);
				// Missing attributes are checked before nominality, and set A before set B, so the
				// first failing check decides the error.
				if (attributeA == null) {
					throw new UserError(this, 160, new Object[] { matching[0] });
				} else if (attributeB == null) {
					throw new UserError(this, 160, new Object[] { matching[1] });
				} else if (!attributeA.isNominal()) {
					throw new UserError(this, 119, new Object[] { attributeA.getName(), getName() });
				} else if (!attributeB.isNominal()) {
					throw new UserError(this, 119, new Object[] { attributeB.getName(), getName() });
				}
				sampleGroups.put(attributeA, attributeB);
			}
		} else {
			// Attributes without a same-named partner, or not nominal on both sides, are skipped
			// silently; if none match, the result has no rows.
			for (Attribute attributeA : setA.getAttributes()) {
				Attribute attributeB = setB.getAttributes().get(attributeA.getName());
				if (attributeB != null && attributeA.isNominal() && attributeB.isNominal()) {
					sampleGroups.put(attributeA, attributeB);
				}
			}
		}

		// perform test
		ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] {Ontology.POLYNOMINAL,Ontology.POLYNOMINAL,Ontology.REAL,Ontology.REAL,Ontology.BINOMINAL });
		for (Entry<Attribute, Attribute> sampleGroup : sampleGroups.entrySet()){
			//count nominal values and add to frequency pair
			Map<String, FrequencyPair> frequencies = new HashMap<>();
			for (Example example : setA) {
				String nominalValue = example.getNominalValue(sampleGroup.getKey());
				FrequencyPair frequency = frequencies.get(nominalValue);
				if (frequency == null) {
					frequency = new FrequencyPair();
					frequencies.put(nominalValue, frequency);
				}
				if (weightAttributeA != null) {
					double weightDouble = example.getValue(weightAttributeA);
					// The weight must be a whole number: 2.0 adds 2, while 2.5 truncates to 2 and
					// leaves 0.5, so it throws. NaN casts to 0, and NaN minus 0 is not 0, so it
					// throws too.
					int weightInt = (int) weightDouble;
					if ((weightDouble - weightInt) != 0) {
						throw new UserError(this, "statistics.5");
					}
					frequency.frequencyA += weightInt;
				} else {
					frequency.frequencyA++;
				}
			}
			for (Example example : setB) {
				String nominalValue = example.getNominalValue(sampleGroup.getValue());
				FrequencyPair frequency = frequencies.get(nominalValue);
				if (frequency == null) {
					frequency = new FrequencyPair();
					frequencies.put(nominalValue, frequency);
				}
				if (weightAttributeB != null) {
					double weightDouble = example.getValue(weightAttributeB);
					int weightInt = (int) weightDouble;
					if ((weightDouble - weightInt) != 0) {
						throw new UserError(this, "statistics.5");
					}
					frequency.frequencyB += weightInt;
				} else {
					frequency.frequencyB++;
				}
			}
			// Both arrays are filled in the same pass, so index i refers to the same nominal value
			// in each; the arbitrary HashMap order does not change the test result.
			long[] frequenciesA = new long[frequencies.size()];
			long[] frequenciesB = new long[frequencies.size()];
			int i = 0;
			for (Entry<String, FrequencyPair> entry : frequencies.entrySet()) {
				frequenciesA[i] = entry.getValue().frequencyA;
				frequenciesB[i] = entry.getValue().frequencyB;
				i++;
			}

			//fill result
			ChiSquareTest test = new ChiSquareTest();
			// commons-math needs at least two categories, non-negative counts and a nonzero total
			// in each array; for example, a pair where both attributes show a single value gives
			// arrays of length one, which the library rejects.
			double statistic = test.chiSquareDataSetsComparison(frequenciesA, frequenciesB);
			double pValue = test.chiSquareTestDataSetsComparison(frequenciesA, frequenciesB);
			// Strict comparison: with alpha 0.05, a p-value of 0.049 rejects, while exactly 0.05
			// does not.
			boolean nullHypothesisRejected = pValue < alpha;
			
			result.setValue(ATTRIBUTE_A_ATTRIBUTE, sampleGroup.getKey().getName());
			result.setValue(ATTRIBUTE_B_ATTRIBUTE, sampleGroup.getValue().getName());
			result.setValue(ATTRIBUTE_P_VALUE, pValue);
			result.setValue(ATTRIBUTE_STATISTIC, statistic);
			result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
			
			// Commits the values set above as one finished row, so each pair yields exactly one
			// row.
			result.commit();
		}
		
		// The inputs are delivered unchanged after the test.
		exampleSetAOutput.deliver(setA);
		exampleSetBOutput.deliver(setB);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeBoolean(PARAMETER_SPECIFY_SAMPLES,
				"If checked, you can specify which attributes of set A are compared with which attributes of set B. Otherwise all attributes with same name are compared.", false, false);
		types.add(type);
		type = new ParameterTypeList(PARAMETER_SAMPLE_ATTRIBUTES,
				"With this list you can specify which attributes of set A should be tested against which attributes of set B.",
				new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_A,
						"The values of this attribute will create the set A for the test. It will be tested against the values of the B attribute.",
						exampleSetAInput, 1),
				new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_B,
						"The values of this attribute will create the set B for the test. It will be tested against the values of the A attribute.",
						exampleSetBInput, 1));
		// The pair list is only shown and used when specify_samples is true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_SAMPLES, false, true));
		types.add(type);

		// alpha may range from 0 to 0.5 and defaults to 0.05; doWork compares the p-value against
		// it directly.
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Performs a test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.",
				0.0d, 0.5d, 0.05d, false));
		types.add(new ParameterTypeBoolean(PARAMETER_USE_WEIGHTS,
				"If checked and there is an attribute with special role weight present, it's value will be used for computing the frequencies. Make sure there are only integer valued weights and no missing values, otherwise an error will be thrown.",
				false, false));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Marks this operator as belonging to the statistics extension's product information.
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}
}
