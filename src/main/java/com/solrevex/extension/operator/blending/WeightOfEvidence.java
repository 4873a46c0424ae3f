package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.discretization.AbstractDiscretizationOperator;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Tupel;
import com.solrevex.tools.math.container.Range;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.DoubleStream;

/**
 * Discretizes numerical attributes into user-defined classes and replaces each value with the
 * Weight of Evidence of its class with respect to a binominal attribute.
 */
public class WeightOfEvidence extends AbstractDiscretizationOperator {

    /** The parameter name for &quot;Defines the upper limits of each class.&quot; */
    public static final String PARAMETER_CLASSES = "classes";

    /** The parameter name for &quot;The upper limit.&quot; */
    public static final String PARAMETER_UPPER_LIMIT = "upper_limit";

    /**
     * Name of the binominal attribute whose positive value splits the examples into the positive
     * and negative counts behind each Weight of Evidence value.
     */
    public static final String PARAMETER_DISTRIBUTION_BASE = "base_of_distribution";

    /**
     * The parameter name for &quot;Defines whether infinite Weight of Evidence values should be
     * replaced with constants.&quot;
     */
    public static final String PARAMETER_REPLACE_INFINITE_WOE = "replace_infinite_WoE_values";

    public static final String PARAMETER_POSITIVE_INFINITE_WOE_SUBSTITUTE = "positive_infinite_substitute";

    /**
     * Used only when infinite values are replaced, like the positive substitute.
     */
    public static final String PARAMETER_NEGATIVE_INFINITE_WOE_SUBSTITUTE = "negative_infinite_substitute";

    /**
     * Value for classes holding neither positive nor negative examples, whose ratio is 0/0. It
     * applies whether or not infinite values are replaced.
     */
    public static final String PARAMETER_NAN_WOE_SUBSTITUTE = "WoE_of_empty_classes";

    /**
     * The parameter name for &quot;Defines whether an extra class should be created for
     * missing values.&quot;
     */
    public static final String PARAMETER_USE_CLASS_FOR_MISSING = "class_for_missing_values";

    /**
     * Register as discretization operator
     */
    static {
	registerDiscretizationOperator(WeightOfEvidence.class);
    }

    /**
     * The distribution base must name an attribute that is present and binominal.
     */
    public WeightOfEvidence(OperatorDescription description) {
	super(description);
	getExampleSetInputPort().addPrecondition(new AttributeParameterPrecondition(getExampleSetInputPort(), this,
		PARAMETER_DISTRIBUTION_BASE, Ontology.BINOMINAL));
	getExampleSetInputPort()
		.addPrecondition(
			new AttributeSetPrecondition(getExampleSetInputPort(), AttributeSetPrecondition
				.getAttributesByParameter(this, new String[] { PARAMETER_DISTRIBUTION_BASE }),
				new String[0]));
    }

    /**
     * Weight of Evidence values are logarithms that may also be infinite, so the known value range
     * of numerical attributes is widened to the whole real line.
     */
    @Override
    protected Collection<AttributeMetaData> modifyAttributeMetaData(ExampleSetMetaData emd, AttributeMetaData amd)
	    throws UndefinedParameterError {
	if (amd.isNumerical()) {
	    amd.setValueRange(new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY), SetRelation.SUBSET);
	}
	return Collections.singletonList(amd);
    }

    /**
     * Builds the class ranges from the given upper limits for all numerical attributes and
     * computes the Weight of Evidence of each class. The result is a {@link WeightOfEvidenceModel}.
     * 
     * @param exampleSet
     *            the example set
     */
    @Override
    public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException {
	// Read parameter values into Intermediate data structures

	// Reading values string
	String[] limitList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_CLASSES));

	// Each entry of the classes list must parse as a double; otherwise a user error naming the
	// parameter and the entry is raised.
	double[] limits = new double[limitList.length];
	int limitIndex = 0;
	for (String entry : limitList) {
	    try {
		limits[limitIndex++] = Double.valueOf(entry);
	    } catch (NumberFormatException e) {
		throw new UserError(this, 211, new Object[] { PARAMETER_CLASSES, entry });
	    }
	}

	// Sort limits
	Arrays.sort(limits);

	// Build discrete ranges buckets. Index them with name "range_i",
	// where i is the bucket ordered number, starting with 0.
	Map<String, SortedSet<Tupel<Double, String>>> ranges = new HashMap<>();

	// This map all Tupels needed to describe a range: one (because all ranges are equal in
	// discretization) ordered set of Tupel where the first object is the upper limit and the second is
	// a string which represents the range.
	SortedSet<Tupel<Double, String>> thresholdPairs = new TreeSet<>();
	// j keeps counting after the loop, so an added open class gets the next free index.
	int j = 0;
	for (double limit : limits) {
	    thresholdPairs.add(new Tupel<Double, String>(limit, "range_" + (j++)));
	}

	// Adds an open top class so every non-missing value falls into some class. For limits 10 and
	// 20 the classes are range_0 (≤ 10), range_1 (≤ 20) and range_2 (≤ +∞). The class is skipped
	// when the largest limit is already +∞, and an empty list yields the single class range_0.
	if (limits.length == 0 || limits[limits.length - 1] != Double.POSITIVE_INFINITY) {
	    thresholdPairs.add(new Tupel<Double, String>(Double.POSITIVE_INFINITY, "range_" + j));
	}

	// Creating a map from numerical attributes of the exampleSet to ranges
	for (Attribute attribute : exampleSet.getAttributes()) {
	    if (attribute.isNumerical()) {
		// Every numerical attribute shares the same set of thresholds.
		ranges.put(attribute.getName(), thresholdPairs);
	    }
	}

	// Creating a discretization model holding the ranges
	DiscretizationModel dModel = new DiscretizationModel(exampleSet);

	dModel.setRanges(ranges);

	// Reading the parameters of the WoE model
	String distributionBaseAttr = getParameterAsString(PARAMETER_DISTRIBUTION_BASE);
	// When enabled, the class for missing values takes the last index after all ranges.
	boolean useClassForMissing = getParameterAsBoolean(PARAMETER_USE_CLASS_FOR_MISSING);

	// Generating WoE Model
	Map<String, double[]> woeValues = generateWoeValues(exampleSet, dModel, distributionBaseAttr, useClassForMissing);


	return new WeightOfEvidenceModel(exampleSet, dModel.getRanges(), distributionBaseAttr,
		useClassForMissing, woeValues);
    }

    /**
     * Returns, for each discretized numerical attribute, one value per class in ascending
     * threshold order, followed by the missing-value class if it is used.
     */
    private Map<String, double[]> generateWoeValues(ExampleSet exampleSet, DiscretizationModel dModel,
	    String binaryTargetAttributeName, boolean missingClassUsed) throws OperatorException {

	Map<String, double[]> woeValues = new HashMap<>();

	Set<Attribute> appliedAttributes = new HashSet<>();
	Attribute binaryTargetAttribute = null;

	// Performing attributes and target series extraction
	Attributes attributes = exampleSet.getAttributes();
	for (Iterator<Attribute> iterator = attributes.allAttributes(); iterator.hasNext();) {
	    Attribute attribute = iterator.next();
	    // If the attribute is or should be discretized, add them to the list
	    if (attribute.isNumerical() && dModel.getAttributeNames().contains(attribute.getName())) {
		appliedAttributes.add(attribute);
	    }
	    // The target must be nominal and match the parameter name exactly. If several attributes
	    // match, the last one found wins.
	    if (attribute.isNominal() && binaryTargetAttributeName.equals(attribute.getName())) {
		binaryTargetAttribute = attribute;
	    }
	}

	if (binaryTargetAttribute == null) {
	    throw new AttributeNotFoundError(this, binaryTargetAttributeName, PARAMETER_DISTRIBUTION_BASE);
	}

	boolean shouldSubstituteInf = getParameterAsBoolean(PARAMETER_REPLACE_INFINITE_WOE);

	final double posInfSubstitute = getParameterAsDouble(PARAMETER_POSITIVE_INFINITE_WOE_SUBSTITUTE);
	final double negInfSubstitute = getParameterAsDouble(PARAMETER_NEGATIVE_INFINITE_WOE_SUBSTITUTE);
	final double nanSubstitute = getParameterAsDouble(PARAMETER_NAN_WOE_SUBSTITUTE);

	//Calculating WoE parameters to each applied attribute
	for (Attribute appliedAttribute : appliedAttributes) {
	    Set<Tupel<Double, String>> ranges = dModel.getRanges().get(appliedAttribute.getName());

	    // Using any range is okay, because except for their name they are the same (double,
	    // threshold)
	    if (ranges != null) {

		// One slot per range, plus a trailing slot when missing values get their own class.
		int sizeOfRanges = ranges.size() + (missingClassUsed ? 1 : 0);

		// Initializing positive and negative counts
		double[] positiveRatios = new double[sizeOfRanges];
		double[] negativeRatios = new double[sizeOfRanges];

		// Distributing example in buckets one by one
		for (Example example : exampleSet) {
		    double value = example.getValue(appliedAttribute);

		    if (!Double.isNaN(value)) {
			int rangeIndex = 0;
			// Navigating through ranges, if the value is greater than this threshold, increment
			for (Tupel<Double, String> rangePair : ranges) {
			    // Thresholds are walked in ascending order and are inclusive upper bounds. With
			    // limits 10 and 20, a value of 10 lands in range_0 and 15 lands in range_1.
			    if (value <= rangePair.getFirst()) {
				// Only the mapping's positive string counts as positive. Every other target value
				// is counted as negative.
				if (example.getNominalValue(binaryTargetAttribute)
					.equals(binaryTargetAttribute.getMapping().getPositiveString())) {
				    positiveRatios[rangeIndex] += 1;
				} else {
				    negativeRatios[rangeIndex] += 1;
				}
				break;
			    }
			    rangeIndex += 1;
			}
		    } else if (missingClassUsed) {
			if (example.getNominalValue(binaryTargetAttribute)
				.equals(binaryTargetAttribute.getMapping().getPositiveString())) {
			    positiveRatios[sizeOfRanges - 1] += 1;
			} else {
			    negativeRatios[sizeOfRanges - 1] += 1;
			}
		    }
		}

		// Turning the counts into ratios of the respective totals
		for (double[] countMap : Arrays.asList(positiveRatios, negativeRatios)) {
		    // Turns counts into shares of their column total. If a column has no examples at all,
		    // the sum is 0, every entry becomes 0/0 = NaN, and every class then gets the
		    // empty-class value.
		    double sum = DoubleStream.of(countMap).sum();
		    for (int i = 0; i < countMap.length; i++) {
			countMap[i] /= sum;
		    }
		}

		// Generating WoE Values
		double[] woe = new double[sizeOfRanges];
		for (int i = 0; i < sizeOfRanges; i++) {
		    // WoE = ln(negative share / positive share). Example: 2 of 10 positives (0.2) and 6 of
		    // 20 negatives (0.3) give ln(1.5) ≈ 0.405. A zero positive share gives +∞, a zero
		    // negative share gives −∞, and both zero give NaN.
		    double woeResult = Math.log(negativeRatios[i] / positiveRatios[i]);
		    if (Double.isNaN(woeResult)) {
			woe[i] = nanSubstitute;
		    } else if (shouldSubstituteInf && woeResult == Double.POSITIVE_INFINITY) {
			woe[i] = posInfSubstitute;
		    } else if (shouldSubstituteInf && woeResult == Double.NEGATIVE_INFINITY) {
			woe[i] = negInfSubstitute;
		    } else {
			woe[i] = woeResult;
		    }
		}
		woeValues.put(appliedAttribute.getName(), woe);
	    }
	}

	return woeValues;
    }

    @Override
    public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
	return WeightOfEvidenceModel.class;
    }

    /**
     * Returns the parameters.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
	List<ParameterType> types = super.getParameterTypes();

	types.add(new ParameterTypeAttribute(PARAMETER_DISTRIBUTION_BASE,
		"The binary attribute which is the basis for calculating the distribution.", getExampleSetInputPort(),
		false, false, Ontology.BINOMINAL));

	ParameterType type;
	// Element type of the classes enumeration: a single upper limit.
	type = new ParameterTypeDouble(PARAMETER_UPPER_LIMIT, "The upper limit.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

	types.add(new ParameterTypeEnumeration(PARAMETER_CLASSES, "Defines the upper limits of each class.", type, false));

	type = new ParameterTypeBoolean(PARAMETER_REPLACE_INFINITE_WOE,
		"Defines whether infinite Weight of Evidence values should be replaced with constants. The Weight of "
			+ "Evidence value is always (positive or negative) infinity "
			+ "if there was a class with no positive or negative values.",
		true);
	types.add(type);

	type = new ParameterTypeDouble(PARAMETER_POSITIVE_INFINITE_WOE_SUBSTITUTE,
		"Substitute for classes with positive infinite values.", Double.NEGATIVE_INFINITY,
		Double.POSITIVE_INFINITY, 10d);
	// The substitutes are shown only while infinite-value replacement is enabled.
	type.registerDependencyCondition(
		new BooleanParameterCondition(this, PARAMETER_REPLACE_INFINITE_WOE, true, true));
	types.add(type);

	type = new ParameterTypeDouble(PARAMETER_NEGATIVE_INFINITE_WOE_SUBSTITUTE,
		"Substitute for classes with negative infinite values.", Double.NEGATIVE_INFINITY,
		Double.POSITIVE_INFINITY, -10d);
	type.registerDependencyCondition(
		new BooleanParameterCondition(this, PARAMETER_REPLACE_INFINITE_WOE, true, true));
	types.add(type);

	type = new ParameterTypeDouble(PARAMETER_NAN_WOE_SUBSTITUTE,
		"Weight of Evidence value for empty classes.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
		0.0d, true);
	types.add(type);

	type = new ParameterTypeBoolean(PARAMETER_USE_CLASS_FOR_MISSING,
		"Defines whether an extra class for missing values should be created.", false);
	types.add(type);

	return types;
    }

    @Override
    public int[] getFilterValueTypes() {
	// Numerical attributes are discretized, and binominal ones are accepted as the distribution
	// base.
	return new int[] { Ontology.NUMERICAL, Ontology.BINOMINAL };
    }
}
