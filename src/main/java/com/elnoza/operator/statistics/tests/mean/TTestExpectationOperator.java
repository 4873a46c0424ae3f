/*
 * Runs a one-sample t-test for each chosen numeric attribute of the input example set against an
 * expected mean. The attribute/mean pairs come from a reference example set when that port is
 * connected, and otherwise from a parameter list; the parameter conditions show only the matching
 * set of parameters. doWork collects the pairs into two index-aligned arrays, collects each
 * attribute's values, and calls the commons-math TTest. Each attribute gives one result row. A
 * one-sided option doubles alpha before the comparison and halves the reported p-value afterward.
 * The input example set is passed through unchanged.
 */
package com.elnoza.operator.statistics.tests.mean;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.process.ports.metadata.PortConnectedPrecondition;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.math3.stat.inference.TTest;

public class TTestExpectationOperator extends LicensedOperator {

	/**
	 * Result column names, shared by the static metadata creator and the creator built in doWork.
	 */
	private static final String ATTRIBUTE_P_VALUE = "p_value";

	private static final String ATTRIBUTE_T_STATISTIC = "t_statistic";

	private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

	private static final String ATTRIBUTE_EXPECTED_MEAN = "mean_expected";

	private static final String ATTRIBUTE_MEAN = "mean";

	private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";

	public static final String PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE = "attribute_name_attribute";

	public static final String PARAMETER_EXPECTED_MEAN = "expected_mean";

	/**
	 * Key of the list used when no reference set is connected; each entry pairs an attribute name
	 * with a mean given as text.
	 */
	private static final String PARAMETER_EXPECTED_MEANS = "expected_means";

	private static final String PARAMETER_ATTRIBUTE_NAME = "attribute";

	private static final String PARAMETER_MEAN_ATTRIBUTE = "mean_attribute";

	private static final String PARAMETER_ONE_SIDED_TEST = "one_sided_test";

	private static final String PARAMETER_ALPHA = "confidence_level";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");

	private final InputPort referenceSetInput = getInputPorts().createPort("reference set input");

	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");

	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	/**
	 * Declares the statistics output's metadata at design time; doWork builds its own creator with
	 * identical columns.
	 */
	private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(
			new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_EXPECTED_MEAN, ATTRIBUTE_MEAN, ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE,
					ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL,
					Ontology.BINOMINAL });

	/**
	 * The attribute-parameter checks on the reference port are wrapped in
	 * PortConnectedPrecondition, so the name and mean attribute parameters are checked against
	 * that port's metadata through the wrapper. The main input gets a plain example-set check and
	 * pass-through metadata.
	 */
	public TTestExpectationOperator(OperatorDescription description) {
		super(description);
		referenceSetInput.addPrecondition(new PortConnectedPrecondition(referenceSetInput, new AttributeParameterPrecondition(referenceSetInput, this,
				PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE), referenceSetInput, true));
		referenceSetInput.addPrecondition(new PortConnectedPrecondition(referenceSetInput, new AttributeParameterPrecondition(referenceSetInput, this,
				PARAMETER_MEAN_ATTRIBUTE), referenceSetInput, true));
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));

		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {

		ExampleSet set = exampleSetInput.getData(ExampleSet.class);
		// Only the main example set counts toward the unlicensed limit of 150 rows; the reference
		// set is not counted.
		if (!isLicensed) {
			if (set.size() > 150) {
				throw new UserError(this, "statistics.license_exceeded_data_size", 150);
			}
		}

		boolean oneSided = getParameterAsBoolean(PARAMETER_ONE_SIDED_TEST);
		double alpha = getParameterAsDouble(PARAMETER_ALPHA);
		// t test method returns two sided p value
		// treshold-compare alpha must therefore be doubled
		if (oneSided) {
			// A two-sided p below 2·alpha is the same condition as a one-sided p below alpha. For
			// example, alpha 0.05 becomes 0.1 for the comparison with the library's two-sided p-value.
			alpha *= 2;
		}

		Attribute[] attributes;
		double[] means;

		// read means from reference set, if connected
		if (referenceSetInput.isConnected()) {
			ExampleSet referenceSet = referenceSetInput.getData(ExampleSet.class);
			Attribute attributeNameAttribute = referenceSet.getAttributes().get(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE));
			Attribute meanAttribute = referenceSet.getAttributes().get(getParameterAsString(PARAMETER_MEAN_ATTRIBUTE));
			if (attributeNameAttribute == null) {
				throw new UserError(this, 160, getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE));
			}
			if (!attributeNameAttribute.isNominal()) {
				throw new UserError(this, "error.statistics.1", attributeNameAttribute.getName(), getName(), "attribute name attribute");
			}
			if (meanAttribute == null) {
				throw new UserError(this, 160, getParameterAsString(PARAMETER_MEAN_ATTRIBUTE));
			}
			if (!meanAttribute.isNumerical()) {
				throw new UserError(this, "error.statistics.2", meanAttribute.getName(), getName(), "mean attribute");
			}
			// Arrays are sized to the reference row count, with one test per row. A name that
			// appears in two rows is tested twice, once with each mean.
			attributes = new Attribute[referenceSet.size()];
			means = new double[referenceSet.size()];
			{
				int i = 0;
				for (Example example : referenceSet) {
					double mean = example.getValue(meanAttribute);
					String attributeName = example.getNominalValue(attributeNameAttribute);
					// The name read from the reference row is looked up in the main example set,
					// which must contain it as a numeric attribute.
					Attribute attribute = set.getAttributes().get(attributeName);
					if (attribute == null) {
						throw new UserError(this, 113, attributeName);
					}
					if (!attribute.isNumerical()) {
						throw new UserError(this, 144, attributeName, getName());
					}
					means[i] = mean;
					attributes[i] = attribute;
					i++;
				}
			}
		} else {
			List<String[]> attributeMeans = getParameterList(PARAMETER_EXPECTED_MEANS);
			attributes = new Attribute[attributeMeans.size()];
			means = new double[attributeMeans.size()];
			{
				int i = 0;
				for (String[] attributeMean : attributeMeans) {
					// The mean arrives as the list entry's text and is parsed here; its attribute
					// name is the first element.
					double mean = Double.parseDouble(attributeMean[1]);
					Attribute attribute = set.getAttributes().get(attributeMean[0]);
					if (attribute == null) {
						throw new UserError(this, 160, attributeMean[0]);
					}
					if (!attribute.isNumerical()) {
						throw new UserError(this, 144, attributeMean[0], getName());
					}
					// means[i] and attributes[i] stay paired by index, and the test loop relies on
					// this through attributeIndex.
					means[i] = mean;
					attributes[i] = attribute;
					i++;
				}
			}

		}

		ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_EXPECTED_MEAN, ATTRIBUTE_MEAN,
				ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL,
				Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
		{
			int attributeIndex = 0;
			for (Attribute attribute : attributes) {
				double sum = 0;
				// Values are copied into an array because TTest takes a double[]. The observed
				// mean is computed alongside for the result row; for an empty set it is 0/0, which
				// is NaN.
				double[] values = new double[set.size()];
				{
					int i = 0;
					for (Example example : set) {
						values[i] = example.getValue(attribute);
						sum += values[i];
						i++;
					}
				}
				double mean = sum / values.length;

				TTest test = new TTest();
				// t is the one-sample t statistic against the expected mean, and tTest returns its
				// two-sided p-value.
				double t = test.t(means[attributeIndex], values);
				double pValue = test.tTest(means[attributeIndex], values);
				// Compared before halving, against the already doubled alpha. For example, with
				// alpha 0.05 and a two-sided p of 0.08: 0.08 < 0.1 rejects, and the reported p
				// becomes 0.04.
				boolean nullHypothesisRejected = pValue < alpha;
				if (oneSided) {
					// halve the two sided p value
					pValue /= 2.0;
				}
				result.setValue(ATTRIBUTE_EXPECTED_MEAN, means[attributeIndex]);
				result.setValue(ATTRIBUTE_MEAN, mean);
				result.setValue(ATTRIBUTE_ATTRIBUTE, attribute.getName());
				result.setValue(ATTRIBUTE_P_VALUE, pValue);
				result.setValue(ATTRIBUTE_T_STATISTIC, t);
				result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
				// Commits one row per tested attribute, in the order of the reference rows or list
				// entries.
				result.commit();
				attributeIndex++;
			}
		}
		exampleSetOutput.deliver(set);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Lets the parameter conditions check the reference port's connection state when they are
		// evaluated.
		PortProvider portProvider = new PortProvider() {

			@Override
			public Port getPort() {
				return referenceSetInput;
			}
		};

		// Two conditions on the same port: the first holds while the reference port is connected
		// and the second while it is not, so only one way of supplying means is shown at a time.
		ParameterCondition isConnectedCondition = new PortConnectedCondition(this, portProvider, true, true);
		ParameterCondition isNotConnectedCondition = new PortConnectedCondition(this, portProvider, false, false);
		ParameterType type = new ParameterTypeList(PARAMETER_EXPECTED_MEANS, "The values of the expected mean of the selected attributes.",
				new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME, "The attribute for which the mean should be used.", exampleSetInput, Ontology.NUMERICAL),
				new ParameterTypeDouble(PARAMETER_EXPECTED_MEAN, "The expected mean for the selected attribute.", Double.NEGATIVE_INFINITY,
						Double.POSITIVE_INFINITY, true), false);
		type.registerDependencyCondition(isNotConnectedCondition);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE,
				"Take the names of attributes that should be tested from this attribute of the reference set.", referenceSetInput, Ontology.NOMINAL);
		// Both reference-set attribute parameters are optional and shown only when the port is
		// connected; doWork reports a missing attribute itself when it cannot find the name.
		type.setOptional(true);
		type.registerDependencyCondition(isConnectedCondition);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_MEAN_ATTRIBUTE, "Take the assumed means of attributes from this attribute of the reference set.",
				referenceSetInput, Ontology.NUMERICAL);
		type.setOptional(true);
		type.registerDependencyCondition(isConnectedCondition);
		types.add(type);
		// Range 0.0 to 1.0 with default 0.05; in one-sided mode doWork compares p-values against
		// twice this value.
		types.add(new ParameterTypeDouble(
				PARAMETER_ALPHA,
				"Performs a T-Test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.",
				0.0, 1.0, 0.05, false));
		// Defaults to a two-sided test.
		types.add(new ParameterTypeBoolean(PARAMETER_ONE_SIDED_TEST, "If checked, a one sided T-Test will be performed instead of a two sided one.", false,
				false));
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}
}
