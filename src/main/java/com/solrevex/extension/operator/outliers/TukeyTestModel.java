/*
 * Flags outliers in numerical attributes using Tukey's fences of Q1 - 1.5·IQR and Q3 + 1.5·IQR.
 * The constructor records the names of the numerical attributes, and learn fills the per-attribute
 * quartile, median and IQR maps; learn has to run before any lookup, since the maps stay null
 * until then. apply checks that every recorded attribute exists and is numerical, and applyOnData
 * then adds a nominal outlier label and a real "confidence" per attribute, plus a per-example
 * count of flagged attributes. getTukeyValuePair is the single scoring routine behind applyOnData,
 * getValue and getTukeyResult.
 */
package com.solrevex.extension.operator.outliers;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class TukeyTestModel extends PreprocessingModel implements JsonStorableModel {

    private static final long serialVersionUID = 4952181844446500420L;

    /**
     * A confidence name also starts with TEST_ATTRIBUTE_NAME_PREFIX, which is why getValue tests
     * for this prefix first.
     */
    public static final String CONFIDENCE_ATTRIBUTE_NAME_PREFIX = "TukeyTest_Confidence_";
    public static final String TEST_ATTRIBUTE_NAME_PREFIX = "TukeyTest_";

    public static final String NO_OUTLIER_DESCRIPTOR = "No Outlier";
    public static final String BOTTOM_OUTLIER_DESCRIPTOR = "Bottom Outlier";
    public static final String TOP_OUTLIER_DESCRIPTOR = "Top Outlier";

    /**
     * Numerical attribute names captured at construction; their iteration order fixes the column
     * order that applyOnData uses.
     */
    private LinkedHashSet<String> attributeNames;
    /**
     * The statistics maps are keyed by TEST_ATTRIBUTE_NAME_PREFIX plus the attribute name, because
     * that is how every lookup builds its key.
     */
    private Map<String, Double> quartile1s;
    private Map<String, Double> quartile3s;
    private Map<String, Double> medians;
    private Map<String, Double> iqrs;

    /**
     * The fence factor: values at or beyond 1.5 IQR outside the quartiles count as outliers.
     */
    public static final double SENSITIVITY = 1.5;

    /**
     * When false, NaN values are added to the statistics along with real values.
     */
    private boolean ignoreMissingValues = false;

    protected TukeyTestModel() {
    }

    /**
     * Creates the model for the numerical attributes of the given example set.
     * 
     * @param exampleSet
     * @param ignoreMissingValues whether missing values are left out of the statistics
     */
    public TukeyTestModel(ExampleSet exampleSet, boolean ignoreMissingValues) {
	this(exampleSet);
	this.ignoreMissingValues = ignoreMissingValues;
    }

    protected TukeyTestModel(ExampleSet exampleSet) {
	super(exampleSet);

	attributeNames = new LinkedHashSet<String>();
	for (Attribute attribute : exampleSet.getAttributes()) {
	    if (attribute.isNumerical()) {
		attributeNames.add(attribute.getName());
	    }
	}
    }

    /**
     * The attribute is created only to build the prefixed lookup name, so the result matches what
     * applyOnData computes for the same value.
     */
    public Pair<Double, String> getTukeyResult(Attribute attribute, double value) {
	Attribute tukeyTestAtt = AttributeFactory.createAttribute(TEST_ATTRIBUTE_NAME_PREFIX + attribute.getName(),
		Ontology.NOMINAL);

	return getTukeyValuePair(tukeyTestAtt.getName(), value);
    }

    public void learn(ExampleSet exampleSet, Set<Attribute> attributeSet) {

	// Attributes are removed from the clone's attribute view, which leaves the caller's set with
	// its own attribute list.
	ExampleSet clone = exampleSet.clone();

	Iterator<Attribute> iterator = clone.getAttributes().allAttributes();
	while (iterator.hasNext()) {
	    Attribute currentAttribute = iterator.next();
	    // The iteration covers all attributes, so special attributes missing from attributeSet are
	    // removed as well.
	    if (!attributeSet.contains(currentAttribute)) {
		iterator.remove();
	    } else {
		// The prefix is added here so that learn(ExampleSet) stores its statistics under the keys
		// that the lookups expect.
		currentAttribute.setName(TEST_ATTRIBUTE_NAME_PREFIX + currentAttribute.getName());
	    }
	}

	learn(clone);
    }

    public void learn(ExampleSet exampleSet) {
	this.quartile1s = new LinkedHashMap<String, Double>();
	this.quartile3s = new LinkedHashMap<String, Double>();
	this.medians = new LinkedHashMap<String, Double>();
	this.iqrs = new LinkedHashMap<String, Double>();

	// Select the attributeSet
	Attributes attributes = exampleSet.getAttributes();

	// Create the DescriptiveStatistics objects and fill them with the
	// values
	DescriptiveStatistics stats[];
	// There is one statistics object per attribute, and index i stays aligned because both loops
	// iterate the same Attributes in the same order.
	stats = new DescriptiveStatistics[attributes.size()];

	// Instantiate all Statistics
	for (int i = 0; i < attributes.size(); i++) {
	    stats[i] = new DescriptiveStatistics();
	}

	// Iterate the ExampleSet and fill the statistics object only with whats
	// needed
	for (Example e : exampleSet) {
	    int i = 0;
	    for (Attribute attribute : attributes) {
		if (!this.ignoreMissingValues || !Double.isNaN(e.getValue(attribute))) {
		    stats[i].addValue(e.getValue(attribute));
		}
		i++;
	    }
	}

	// Lookup the statistics and fill the result maps
	int i = 0;
	for (Attribute criterionAttribute : attributes) {

	    // Quartiles and median come from the library's percentile estimate; for example, Q1 10 and
	    // Q3 20 give an IQR of 10.
	    double currentQuartile1 = stats[i].getPercentile(25);
	    double currentQuartile3 = stats[i].getPercentile(75);

	    // fill
	    quartile1s.put(criterionAttribute.getName(), currentQuartile1);
	    medians.put(criterionAttribute.getName(), stats[i].getPercentile(50));
	    quartile3s.put(criterionAttribute.getName(), currentQuartile3);
	    iqrs.put(criterionAttribute.getName(), currentQuartile3 - currentQuartile1);

	    i++;
	}

    }

    @Override
    public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
	// check whether all argument attributes can be selected in the
	// presented ExampleSet
	Attributes attributes = exampleSet.getAttributes();
	// Every recorded name is checked up front, so a missing or non-numerical column fails here
	// with error 962 or 963 rather than later during scoring.
	for (String attName : attributeNames) {
	    Attribute currentAttribute = attributes.get(attName);
	    if (currentAttribute == null) {
		throw new UserError(getOperator(), 962, new Object[] { attName });
	    }
	    if (!currentAttribute.isNumerical()) {
		throw new UserError(getOperator(), 963,
			new Object[] { attName, Ontology.ATTRIBUTE_VALUE_TYPE.mapIndexToDisplayName(Ontology.NUMERICAL),
				Ontology.ATTRIBUTE_VALUE_TYPE.mapIndexToDisplayName(currentAttribute.getValueType()) });
	    }

	}

	return super.apply(exampleSet);
    }

    @Override
    public ExampleSet applyOnData(ExampleSet exampleSet) {
	Attributes attributes = exampleSet.getAttributes();

	// Iterate through exampleset and attributeset
	Attributes criterionAttributeSubset = new SimpleAttributes();
	for (String attName : attributeNames) {
	    Attribute currentAttribute = attributes.get(attName);
	    criterionAttributeSubset.addRegular(currentAttribute);
	}

	Attribute[] tukeyCriterionAttributes = new Attribute[attributeNames.size()];
	Attribute[] confidenceAttributes = new Attribute[attributeNames.size()];

	int i = 0;
	for (Attribute currentAttribute : criterionAttributeSubset) {
	    // Create test attribute and put it in attributes
	    String newAttributeName = TEST_ATTRIBUTE_NAME_PREFIX + currentAttribute.getName();

	    tukeyCriterionAttributes[i] = AttributeFactory.createAttribute(newAttributeName, Ontology.NOMINAL);
	    tukeyCriterionAttributes[i].setTableIndex(attributes.size());
	    exampleSet.getExampleTable().addAttribute(tukeyCriterionAttributes[i]);
	    attributes.addRegular(tukeyCriterionAttributes[i]);

	    // Create confidence attribute and put it in attributes
	    newAttributeName = CONFIDENCE_ATTRIBUTE_NAME_PREFIX + currentAttribute.getName();

	    confidenceAttributes[i] = AttributeFactory.createAttribute(newAttributeName, Ontology.REAL);
	    confidenceAttributes[i].setTableIndex(attributes.size());
	    exampleSet.getExampleTable().addAttribute(confidenceAttributes[i]);
	    attributes.addRegular(confidenceAttributes[i]);

	    i++;
	}

	// Create number of outliers Attribute
	Attribute numberOfOutliersAttribute = AttributeFactory.createAttribute("TukeyTest_NumberOfOutlierAttributes",
		Ontology.INTEGER);
	numberOfOutliersAttribute.setTableIndex(attributes.size());
	exampleSet.getExampleTable().addAttribute(numberOfOutliersAttribute);
	attributes.addRegular(numberOfOutliersAttribute);

	// iterate examples and test all values for all selected attributes
	for (Example e : exampleSet) {
	    i = 0;
	    int numberOfOutliers = 0;
	    for (Attribute criterionAttribute : criterionAttributeSubset) {
		String attName = TEST_ATTRIBUTE_NAME_PREFIX + criterionAttribute.getName();
		double currentValue = e.getValue(criterionAttribute);
		Pair<Double, String> tukeyValuePair = getTukeyValuePair(attName, currentValue);

		if (!tukeyValuePair.getSecond().equals(NO_OUTLIER_DESCRIPTOR)) {
		    numberOfOutliers++;
		}

		e.setValue(tukeyCriterionAttributes[i], tukeyValuePair.getSecond());
		e.setValue(confidenceAttributes[i], tukeyValuePair.getFirst());

		i++;
	    }
	    // For example, an example that is a top outlier in one attribute and a bottom outlier in
	    // another gets the value 2.
	    e.setValue(numberOfOutliersAttribute, numberOfOutliers);
	}

	return exampleSet;

    }

    @Override
    public Attributes getTargetAttributes(ExampleSet viewParent) {
	// The output header is produced by running applyOnData on a clone and returning that clone's
	// attributes.
	ExampleSet clonedExampleSet = viewParent.clone();

	clonedExampleSet = applyOnData(clonedExampleSet);


	return clonedExampleSet.getAttributes();
    }

    @Override
    public double getValue(Attribute targetAttribute, double value) {

	String attName = targetAttribute.getName();

	// A confidence attribute name maps back to the stored key, so "TukeyTest_Confidence_x" is
	// looked up as "TukeyTest_x".
	String lookupName = attName.startsWith(CONFIDENCE_ATTRIBUTE_NAME_PREFIX)
		? TEST_ATTRIBUTE_NAME_PREFIX + attName.substring(CONFIDENCE_ATTRIBUTE_NAME_PREFIX.length())
		: attName;

	Pair<Double, String> tukeyValuePair = getTukeyValuePair(lookupName, value);

	// The confidence prefix has to be tested first, because "TukeyTest_Confidence_" also contains
	// "TukeyTest_".
	if (attName.contains(CONFIDENCE_ATTRIBUTE_NAME_PREFIX)) {
	    return tukeyValuePair.getFirst();
	} else if (attName.contains(TEST_ATTRIBUTE_NAME_PREFIX)) {
	    // Returns the descriptor's index in the nominal test attribute's mapping.
	    return targetAttribute.getMapping().mapString(tukeyValuePair.getSecond());
	} else {
	    return 0d;
	}

    }

    private Pair<Double, String> getTukeyValuePair(String attName, double value) {

	// Calculate the boundary for IQR methode
	boolean lower = true;
	// The lower fence is the default; a value equal to the median keeps it, has distance 0 and
	// gets confidence 0.
	double currentBoundary = (quartile1s.get(attName) - SENSITIVITY * iqrs.get(attName));

	// check if we search values upwards or
	// downwards; IMPORTANT: It is either-or
	// it can't be both. As the median normally is
	// not in the boundary
	if (value > medians.get(attName)) {
	    lower = false;
	    currentBoundary = (quartile3s.get(attName) + SENSITIVITY * iqrs.get(attName));
	}

	// Calculate the distances between value and median
	// and between boundary and median.
	// This is then the result Value
	double distanceValueMedian = Math.abs(value - medians.get(attName));
	double distanceBoundaryMedian = Math.abs(currentBoundary - medians.get(attName));

	// calculate "confidence"
	double currentConfidence = distanceValueMedian / distanceBoundaryMedian;

	String criterionValue = NO_OUTLIER_DESCRIPTOR;
	// A value lying exactly on a fence has confidence 1 and is therefore counted as an outlier.
	if (currentConfidence >= 1) {
	    if (lower) {
		criterionValue = BOTTOM_OUTLIER_DESCRIPTOR;
	    } else {
		criterionValue = TOP_OUTLIER_DESCRIPTOR;
	    }
	}

	return new Pair(currentConfidence, criterionValue);
    }

}
