/*
 * Replaces rare nominal values with a fixed replacement string, based on how often each value
 * occurred in a training set. learn must run first: it copies the training set's attributes into
 * targetAtts and stores, per attribute name, a map from every mapped value to its COUNT statistic.
 * apply and applyOnData then walk every target attribute and example, replacing a value whose
 * count (or count divided by the training size, when relativeThreshold is set) is below threshold,
 * and optionally replacing values that were never seen in training. getValue applies the same test
 * to a single value index. The setters only change thresholds and replacement behaviour, not the
 * learned counts.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.Statistics;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.PreprocessingModel;

import java.util.HashMap;

public class ReplaceRareValuesModel extends PreprocessingModel {
	private static final long serialVersionUID = 4664306722034112674L;

	/**
	 * Attribute name to (value to training count); filled by learn and read by applyOnData and
	 * getValue.
	 */
	HashMap<String, HashMap<String, Double>> replacementHashmaps;
	Attributes targetAtts;
	double threshold = 5;
	String replacement = "OTHER";
	boolean replaceIfUnknown = false;
	boolean relativeThreshold = false;
	/**
	 * Divisor for relative thresholds; set from the training set size in learn.
	 */
	int numberOfTrainingExamples = 0;

	protected ReplaceRareValuesModel(ExampleSet exampleSet) {
		super(exampleSet);
		this.replacementHashmaps = new HashMap<String, HashMap<String, Double>>();

	}

	/**
	 * This calculates the statistics on the trainingSet.
	 *
	 * @param exampleSet The trainingSet
	 */
	public void learn(ExampleSet exampleSet) {
		// A fresh SimpleAttributes keeps the learned attribute list apart from the training set's
		// own attributes, which are added here as regular attributes.
		targetAtts = new SimpleAttributes();
		for (Attribute a: exampleSet.getAttributes()) {
			targetAtts.addRegular(a);
		}
		numberOfTrainingExamples = exampleSet.size();
		for (Attribute a : targetAtts) {
 			// Statistics are recalculated first so the COUNT read below matches the current data.
 			exampleSet.recalculateAttributeStatistics(a);
			HashMap<String, Double> thisMap = new HashMap<String, Double>();
			// Every value in the mapping gets an entry, so a value that is mapped but absent from
			// the data is stored with count 0 and falls below any positive threshold.
			for (String value : a.getMapping().getValues()) {
                double count = exampleSet.getStatistics(a, Statistics.COUNT, value);
				thisMap.put(value, count);
			}
			replacementHashmaps.put(a.getName(), thisMap);
		}
	}

	protected boolean writesIntoExistingData() {
		return true;
	}

	/**
	 * This method creates a copy of the original dataSet and fills it.
	 */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// Values are written into the set returned by materializeExampleSet, not into the passed
		// set itself.
		return applyOnData(MaterializeDataInMemory.materializeExampleSet(exampleSet));
	}

	/**
	 * This method fills a given ExampleSet with values
	 */
	public ExampleSet applyOnData(ExampleSet resultSet) throws OperatorException {
		for (Attribute a : targetAtts) {
			// get AttributeOnApplicationSet
			Attribute attributeOnApplicationSet = resultSet.getAttributes().get(a.getName());

			// load hashMap
			HashMap<String, Double> thisMap = replacementHashmaps.get(attributeOnApplicationSet.getName());

			// For every example changes the associated value
			for (Example e : resultSet) {
				// Gets the value and applies the changes
				String currentValue = e.getValueAsString(attributeOnApplicationSet);
				// Example: 200 training rows, value "x" counted 3 times. Absolute threshold 5
				// gives 3 < 5, so it is replaced; relative threshold 0.01 gives 3/200 = 0.015, so
				// it is kept.
				if (thisMap.containsKey(currentValue)) {
					double valueToCheck = 0;
					if (relativeThreshold) {
						valueToCheck = thisMap.get(currentValue) / numberOfTrainingExamples;
					} else {
						valueToCheck = thisMap.get(currentValue);
					}
					// Replaces values below the threshold
					if (valueToCheck < threshold) {
						e.setValue(attributeOnApplicationSet, replacement);
					}

				} else {
					// Values missing from the training counts are only replaced when
					// replaceIfUnknown is set.
					if (replaceIfUnknown) {
						e.setValue(attributeOnApplicationSet, replacement);
					}
				}
			}
		}
		return resultSet;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return targetAtts;
	}

	@Override
	public double getValue(Attribute targetAttribute, double value) {
		HashMap<String, Double> thisMap = replacementHashmaps.get(targetAttribute.getName());

		// The double value is the index into the attribute's nominal mapping.
		String thisValue = targetAttribute.getMapping().mapIndex((int) value);

		// Unlike applyOnData, a value missing from the training counts is returned unchanged here,
		// whatever replaceIfUnknown says.
		if (thisMap.containsKey(thisValue)) {
			double valueToCheck = thisMap.get(thisValue);
			if (relativeThreshold) {
				valueToCheck = valueToCheck / numberOfTrainingExamples;
			}
			if (valueToCheck < threshold) {
				// Returns the mapping index of the replacement string rather than the string
				// itself.
				return targetAttribute.getMapping().mapString(replacement);
			}
		}
		return value;

	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public void setReplaceIfUnknown(boolean replaceIfUnknown) {
		this.replaceIfUnknown = replaceIfUnknown;
	}

	public void setRelativeThreshold(boolean relativeThreshold) {
		this.relativeThreshold = relativeThreshold;
	}

}
