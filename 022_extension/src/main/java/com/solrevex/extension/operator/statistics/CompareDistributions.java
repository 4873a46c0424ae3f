/*
 * Compares each selected numerical attribute of the left example set with the same-named attribute
 * of the right one, using one two-sample hypothesis test chosen by parameter. Each resulting
 * p-value is stored as an attribute weight under the left attribute's name. At design time, a
 * precondition on the right input checks for the selected left attributes, and a transformation
 * rule predicts the collection output from the first selected attribute only. At run time, doWork
 * walks the same attribute subset and skips or fails on unusable right-hand attributes according
 * to fail_on_error. When the collection port is connected, doWork also emits each compared pair as
 * a two-column example set.
 */
package com.solrevex.extension.operator.statistics;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.DoubleStream;

import smile.math.Histogram;
import smile.stat.hypothesis.ChiSqTest;
import smile.stat.hypothesis.FTest;
import smile.stat.hypothesis.KSTest;
import smile.stat.hypothesis.TTest;

/**
 * Operator with two example set inputs and two outputs; the attribute selector reads its
 * parameters from this operator and its metadata from the left port.
 */
public class CompareDistributions extends Operator {
	private InputPort leftInput = getInputPorts().createPort("left", ExampleSet.class);
	private InputPort rightInput = getInputPorts().createPort("right", ExampleSet.class);

	/**
	 * Receives the AttributeWeights whose values are the per-attribute p-values.
	 */
	private OutputPort attsWeightsOut = getOutputPorts().createPort("wei");
	/**
	 * Receives one two-column example set per compared attribute, built only when this port is
	 * connected.
	 */
	private OutputPort collectionOut = getOutputPorts().createPort("col");

	public static final String PARAMETER_TEST_TYPE = "test_type";
	public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";
	public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
	public static final String PARAMETER_ASSUME_EQUAL_VARIANCES = "assume_equal_variances";

	/**
	 * The text of each constant is the category string offered by the test_type parameter and
	 * parsed back by getMethod, so the two must stay identical.
	 */
	public enum HypothesisTestValue {
		CHI_SQUARE("Chi-Square"),
		KOLMOGOROV_SMIRNOV("Kolmogorov\u2013Smirnov"),
		F_TEST("F-Test"),
		T_TEST("T-Test");

		private String text;

		HypothesisTestValue(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return this.text;
		}

		/**
		 * Matches on the display text rather than the enum name, so "Kolmogorov–Smirnov" must be
		 * given with its en dash; it does not use the constant it is called on and throws
		 * IllegalArgumentException when nothing matches.
		 */
		public HypothesisTestValue getMethod(String text) {
			for (HypothesisTestValue method : HypothesisTestValue.values()) {
				if (text.equals(method.text)) {
					return method;
				}
			}
			throw new IllegalArgumentException("Provided text (" + text + ") does not match with a HypothesisTestValue. " +
					"Allowed texts are: " + HypothesisTestValue.values());
		}
	}

	/**
	 * Restricted to numerical attributes; both the metadata checks and doWork use this selector,
	 * so the attributes checked at design time are those compared at run time.
	 */
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, leftInput, Ontology.NUMERICAL);

	/**
	 * Supplies the names of the selected left attributes as the names the right input must
	 * contain; it returns an empty array when the left metadata is not example set metadata.
	 */
	private class NameProvider extends AttributeSetPrecondition.AttributeNameProvider {

		@Override
		public String[] getRequiredAttributeNames() {
			MetaData leftInputMD = leftInput.getMetaData();
			String[] names = new String[0];
			if (leftInputMD instanceof ExampleSetMetaData) {
				Collection<AttributeMetaData> selectedAttributes = attributeSelector.getMetaDataSubset(
						(ExampleSetMetaData) leftInputMD, false).getAllAttributes();
				names = new String[selectedAttributes.size()];
				int i = 0;
				for (AttributeMetaData amd : selectedAttributes) {
					names[i] = amd.getName();
					++i;
				}
			}
			return names;
		}
	}

	private class CompareDistributionsAttributeSetPrecondition extends AttributeSetPrecondition {

		/**
		 * Appended to the first message argument when an error is downgraded, so the warning shows
		 * which attribute doWork will skip.
		 */
		private static final String ATTRIBUTE_POSTSTRING = " (will be skipped) ";

		/**
		 * Creates a new {@link AttributeSetPrecondition} that makes sure the given {@link InputPort} has an
		 * {@link ExampleSetMetaData} as {@link MetaData} containing the numerical attributes selected on the left
		 * input as well as the given required attributes.
		 *
		 * @param inputPort          the input port to check the meta data for
		 * @param requiredAttributes The name of the required attributes in order of priority, from left to right
		 */
		public CompareDistributionsAttributeSetPrecondition(InputPort inputPort, String... requiredAttributes) {
			super(inputPort, new CompareDistributions.NameProvider(), Ontology.NUMERICAL, requiredAttributes);
		}

		/**
		 * With fail_on_error off, missing-attribute errors become warnings, matching doWork, which
		 * then skips instead of throwing; the first message argument is changed in place, so at
		 * least one argument is expected.
		 */
		@Override
		protected void createError(ProcessSetupError.Severity severity, List<? extends QuickFix> fixes, String i18nKey, Object... i18nArgs) {
			if (!getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
				severity = ProcessSetupError.Severity.WARNING;
				i18nArgs[0] = i18nArgs[0] + ATTRIBUTE_POSTSTRING;
			}
			super.createError(severity, fixes, i18nKey, i18nArgs);
		}
	}

	public CompareDistributions(OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(attsWeightsOut, AttributeWeights.class);
		// Checks the right input against the names from NameProvider, requiring numerical type.
		rightInput.addPrecondition(new CompareDistributionsAttributeSetPrecondition(rightInput));
		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				// Collection metadata is delivered only when both inputs are connected, both carry
				// example set metadata and at least one attribute is selected.
				if (leftInput.isConnected() && rightInput.isConnected()) {
					MetaData leftInputMD = leftInput.getMetaData();
					MetaData rightInputMD = rightInput.getMetaData();
					if (leftInputMD instanceof ExampleSetMetaData && rightInputMD instanceof ExampleSetMetaData) {
						Collection<AttributeMetaData> selectedAttributes
								= attributeSelector.getMetaDataSubset((ExampleSetMetaData) leftInputMD, false).getAllAttributes();

						if (!selectedAttributes.isEmpty()) {
							ExampleSetMetaData newEMD = new ExampleSetMetaData();
							newEMD.setNumberOfExamples(((ExampleSetMetaData) leftInputMD).getNumberOfExamples());
							// Only the first selected attribute shapes the prediction; for an
							// attribute "a" the predicted set holds "left(a)" and, if the right
							// side has "a", "right(a)".
							AttributeMetaData oldLeftAMD = (AttributeMetaData) selectedAttributes.toArray()[0];
							AttributeMetaData oldRightAMD = ((ExampleSetMetaData) rightInputMD).getAttributeByName(oldLeftAMD.getName());
							AttributeMetaData leftAMD = oldLeftAMD.clone();
							leftAMD.setName("left(" + oldLeftAMD.getName() + ")");
							newEMD.addAttribute(leftAMD);
							if (oldRightAMD != null) {
								AttributeMetaData rightAMD = oldRightAMD.clone();
								rightAMD.setName("right(" + rightAMD.getName() + ")");
								newEMD.addAttribute(rightAMD);
							}
							collectionOut.deliverMD(new CollectionMetaData(newEMD));
						}
					}
				}
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		// Prepare example sets
		ExampleSet leftExa = leftInput.getData(ExampleSet.class);
		ExampleSet rightExa = rightInput.getData(ExampleSet.class);

		// Operator result
		AttributeWeights attributeWeights = new AttributeWeights();
		// Stays null when the collection port is unconnected, which both skips building the pair
		// sets and suppresses delivery at the end.
		IOObjectCollection<ExampleSet> collection = null;
		if (collectionOut.isConnected()) {
			collection = new IOObjectCollection<>();
		}

		for (Attribute leftAtt : attributeSelector.getAttributeSubset(leftExa, false)) {
			// Get the data to be compared from the first input example set
			double[] x = SmileHelper.attributeValuesToArray(leftExa, leftAtt);

			// Find attribute in right hand side
			Attribute rightAtt = rightExa.getAttributes().get(leftAtt.getName());
			// A missing or non-numerical right attribute throws a UserError when fail_on_error is
			// set; otherwise it is logged and no weight is recorded for it.
			if (rightAtt == null) {
				// Fail or skip
				if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
					throw new UserError(this, 962, leftAtt.getName());
				}
				getLog().log("Cannot find " + leftAtt.getName() + " in right hand side example set. Skipping attribute.");
				continue;
			} else if (!rightAtt.isNumerical()) {
				// Fail or skip
				if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
					throw new UserError(this, 963, rightAtt.getName(), Ontology.VALUE_TYPE_NAMES[Ontology.NUMERICAL],
							Ontology.VALUE_TYPE_NAMES[rightAtt.getValueType()]);
				}
				getLog().log("Attribute " + rightAtt.getName() + " in right hand side example set is not numerical. " +
						"Skipping attribute.");
				continue;
			}

			// Get the second data set to be compared
			double[] y = SmileHelper.attributeValuesToArray(rightExa, rightAtt);

			// Append data to collection if required
			if (collection != null) {
				Attribute newLeft = AttributeFactory.createAttribute(leftAtt, "left");
				Attribute newRight = AttributeFactory.createAttribute(rightAtt, "right");
				ExampleSetBuilder builder = ExampleSets.from(newLeft, newRight);
				// Pads the shorter side with NaN: with 5 left values and 3 right values, rows 3
				// and 4 get NaN in the right column.
				int rows = Math.max(x.length, y.length);
				builder.withExpectedSize(rows);
				for (int i = 0; i < rows; i++) {
					builder.addRow(new double[]{i < x.length ? x[i] : Double.NaN, i < y.length ? y[i] : Double.NaN});
				}
				collection.add(builder.build());
			}

			// Do the test and add to attribute weights
			HypothesisTestValue testValue = HypothesisTestValue.CHI_SQUARE.getMethod(getParameterAsString(PARAMETER_TEST_TYPE));
			switch (testValue) {
				case CHI_SQUARE:
					// Both sides are binned over their common value range with the same bin count,
					// and the two count vectors are compared.
					DoubleSummaryStatistics range = DoubleStream.concat(Arrays.stream(x), Arrays.stream(y))
							.filter(v -> !Double.isNaN(v)).summaryStatistics();
					int bins = getParameterAsInt(PARAMETER_NUMBER_OF_BINS);
					ChiSqTest chisqTs = ChiSqTest.test(getBinnedVersion(x, bins, range.getMin(), range.getMax()),
                            getBinnedVersion(y, bins, range.getMin(), range.getMax()));
					// The p-value becomes the weight, so a small weight means the two samples
					// differ significantly under the chosen test.
					attributeWeights.setWeight(leftAtt.getName(), chisqTs.pvalue);
					break;
				case KOLMOGOROV_SMIRNOV:
					KSTest kS = KSTest.test(x, y);
					attributeWeights.setWeight(leftAtt.getName(), kS.pvalue);
					break;
				case F_TEST:
					FTest ft = FTest.test(x, y);
					attributeWeights.setWeight(leftAtt.getName(), ft.pvalue);
					break;
				case T_TEST:
					// Chooses between the pooled-variance and unequal-variance forms of the
					// t-test.
					TTest tt = TTest.test(x, y, getParameterAsBoolean(PARAMETER_ASSUME_EQUAL_VARIANCES));
					attributeWeights.setWeight(leftAtt.getName(), tt.pvalue);
					break;
			}
		}

		// Weights are always delivered, possibly empty when every attribute was skipped.
		attsWeightsOut.deliver(attributeWeights);
		if (collection != null) {
			collectionOut.deliver(collection);
		}
	}

	/**
	 * Takes the frequency row of Smile's histogram, truncated to int, over bins that Smile derives
	 * from this array alone.
	 */
	private int[] getBinnedVersion(double[] values, int numberOfBins) {
		double[] asHisto = Histogram.histogram(values, numberOfBins)[2];
		int[] binnedValues = new int[numberOfBins];
		for (int i = 0; i < numberOfBins; i++) {
			binnedValues[i] = (int) asHisto[i];
		}
		return binnedValues;
	}

	/**
	 * Equal-width bins over [min, max]. With min 0, max 10 and 5 bins, the width is 2, so value 3
	 * falls in bin 1 and value 10 computes 5, which is clamped to the last bin, 4. A zero width,
	 * as when all values are equal, puts every value in bin 0, and NaN values are not counted. The
	 * caller passes the combined range of both samples, so every value lies within it.
	 */
	private int[] getBinnedVersion(double[] values, int numberOfBins, double min, double max) {
		int[] binnedValues = new int[numberOfBins];
		double width = (max - min) / numberOfBins;
		for (double value : values) {
			if (Double.isNaN(value)) {
				continue;
			}
			int bin = width > 0 ? (int) ((value - min) / width) : 0;
			binnedValues[Math.min(bin, numberOfBins - 1)]++;
		}
		return binnedValues;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());

		// Categories are the enum display texts, which getMethod maps back, and the default index
		// points at Kolmogorov–Smirnov.
		types.add(new ParameterTypeCategory(PARAMETER_TEST_TYPE, "Used test statistics",
				Arrays.stream(HypothesisTestValue.values()).map(Enum::toString).toArray(String[]::new),
				HypothesisTestValue.KOLMOGOROV_SMIRNOV.ordinal(),
				false));

		// At least one bin is required, since getBinnedVersion indexes bin numberOfBins - 1.
		ParameterTypeInt numberOfBinsParameter = new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS,
				"Number of bins for test evaluation", 1, Integer.MAX_VALUE, 10, false);
        numberOfBinsParameter.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TEST_TYPE,
				false, HypothesisTestValue.CHI_SQUARE.toString()));
        types.add(numberOfBinsParameter);

        ParameterTypeBoolean equalVariances = new ParameterTypeBoolean(PARAMETER_ASSUME_EQUAL_VARIANCES,
				"If set to true, equal variances are assumed.", false, true);
		equalVariances.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TEST_TYPE,
				true, HypothesisTestValue.T_TEST.toString()));
		types.add(equalVariances);

		types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR,
				"If set to true, the operator will fail on errors. An error can be a missing attribute.", false, true));
		return types;
	}
}
