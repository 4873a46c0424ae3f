/*
 * Holds class upper limits and one Weight of Evidence value per class for each attribute, and
 * rewrites an example set in place with those values. applyOnData walks the numerical attributes
 * the ranges cover, looks up each one's value array by name, and gives each example the value of
 * the first class whose upper limit is at least its value. Entry i of an array belongs to the i-th
 * range in sorted order. When missingClassUsed is set, the last entry is the class for missing
 * values.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.container.Tupel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Created by {@link WeightOfEvidence}; holds the class ranges and the Weight of Evidence value of
 * each class, and replaces attribute values with the value of their class.
 */
public class WeightOfEvidenceModel extends DiscretizationModel {

    private static final long serialVersionUID = 236646333153340251L;

    // Map from numerical attribute names to the Weight of Evidence value of each class
    private Map<String, double[]> woeValueMap;

    // Boolean indicating whether a Weight of Evidence class has been created for missing values or not
    private boolean missingClassUsed;

    // Name of the binary attribute used
    private String binaryTargetAttributeName;

    /**
     * The ranges go to the superclass through setRanges and are read back in applyOnData;
     * woeValueMap needs an array for every attribute they name.
     */
    public WeightOfEvidenceModel(ExampleSet exampleSet,
	    Map<String, SortedSet<Tupel<Double, String>>> ranges, String binaryTargetAttributeName,
	    boolean missingClassUsed, Map<String, double[]> woeValueMap) {

	super(exampleSet);

	setRanges(ranges);

	this.binaryTargetAttributeName = binaryTargetAttributeName;

	this.missingClassUsed = missingClassUsed;

	this.woeValueMap = woeValueMap;
    }

    @Override
    public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
	OperatorProgress progress = null;
	// Progress takes one step for each covered attribute.
	if (getShowProgress() && getOperator() != null && getOperator().getProgress() != null) {
	    progress = getOperator().getProgress();
	    progress.setTotal(getAttributeNames().size());
	}

	Attributes attributes = exampleSet.getAttributes();

	for (Iterator<Attribute> iterator = attributes.allAttributes(); iterator.hasNext();) {

	    Attribute attribute = iterator.next();

	    if (attribute.isNumerical() && getAttributeNames().contains(attribute.getName())) {

		double[] woeValues = this.woeValueMap.get(attribute.getName());
		// The missing-value index is taken from the array length, not from the number of ranges.
		int sizeOfRanges = woeValues.length;
		Set<Tupel<Double, String>> ranges = getRanges().get(attribute.getName());

		if (ranges != null) {
		    for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value)) {
			    int rangeIndex = 0;
			    for (Tupel<Double, String> rangePair : ranges) {
				// Ranges are scanned by ascending upper limit; with limits 0, 10 and infinity, a
				// value of 5 fails the first, matches the second and gets woeValues[1]. A value
				// above every limit keeps its original value.
				if (value <= rangePair.getFirst()) {
				    example.setValue(attribute, woeValues[rangeIndex]);
				    break;
				}
				rangeIndex += 1;
			    }
			} else if (missingClassUsed) {
			    // Without a missing-value class, NaN stays in place.
			    example.setValue(attribute, woeValues[sizeOfRanges - 1]);
			}
		    }
		}
		if (progress != null) {
		    progress.step();
		}
	    }
	}

	return exampleSet;
    }

    public boolean isMissingClassUsed() {
	return missingClassUsed;
    }

    public void setMissingClassUsed(boolean missingClass) {
	this.missingClassUsed = missingClass;
    }

    public String getBinaryTargetAttributeName() {
	return binaryTargetAttributeName;
    }

    public void setBinaryTargetAttributeName(String binaryTargetAttributeName) {
	this.binaryTargetAttributeName = binaryTargetAttributeName;
    }

    public Map<String, double[]> getWoeValueMap() {
	return woeValueMap;
    }

    public void setWoeValueMap(Map<String, double[]> woeValueMap) {
	this.woeValueMap = woeValueMap;
    }
}
