/*
 * Replaces one nominal attribute with a real-valued column that holds, for each value, the
 * smoothed share of examples in a positive class. train counts positives per value from the
 * examples and reads totals from the supplied statistics, filling newValues and globalMean. apply
 * reads only that state, so train must run before apply. Both methods look the attribute up by its
 * stored name.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TargetEncodingMappingBinominal implements TargetEncodingMapping {

	private static final long serialVersionUID = 4833848168524546686L;

	private String attributeName;

	private int smoothing;

	/**
	 * Smoothed positive rate per nominal value, filled by train and read by apply.
	 */
	private Map<String, Double> newValues = new HashMap<>();

	/**
	 * Share of positive examples in the whole set; it is the smoothing prior and the value given
	 * to nominal values unseen in training.
	 */
	private double globalMean;

	protected TargetEncodingMappingBinominal() {
	}

	TargetEncodingMappingBinominal(String attributeName, int smoothing) {
		this.attributeName = attributeName;
		this.smoothing = smoothing;
	}

	@Override
	public void train(ExampleSet exampleSet, PreparationStatistics statistics) throws OperatorException {
		// count positive examples per distinct value
		Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		Attribute label = exampleSet.getAttributes().getLabel();
		Map<String, AtomicInteger> positiveCounts = new HashMap<>();

		if (label == null) {
			throw new UserError(null, 105);
		}
		if (!label.isNominal()) {
			throw new UserError(null, 101, "target encoding", label.getName());
		}
		if (exampleSet.size() <= 0) {
			throw new UserError(null, 117);
		}
		String positiveClass;
		// A binominal label names its positive value directly; any other nominal label uses the
		// class returned by getLeast of the value-count statistics.
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(label.getValueType(), Ontology.BINOMINAL)) {
			positiveClass = label.getMapping().getPositiveString();
		} else {
			positiveClass = statistics.getNominalValueCountHandler().getLeast(label.getName());
		}
		for (Example example : exampleSet) {
			final String currentValue = example.getNominalValue(oldAttribute);
			final String currentClass = example.getNominalValue(label);

			if (positiveClass.equals(currentClass)) {
				AtomicInteger currentCount = positiveCounts.get(currentValue);
				if (currentCount == null) {
					positiveCounts.put(currentValue, new AtomicInteger(1));
				} else {
					currentCount.incrementAndGet();
				}
			}
		}

		// determine global mean
		globalMean = (double) statistics.getNominalValueCountHandler().getValueCounts(label.getName()).get(positiveClass) / exampleSet.size();
		
		// now build the mapping
		final Map<String, Integer> valueCounts = statistics.getNominalValueCountHandler().getValueCounts(attributeName);
		// Keys come from the attribute's value counts in the statistics, not from the examples
		// read above. A value with positives has rate positives/count, e.g. 4 of 10 gives 0.4,
		// while a value with none starts from 0.0.
		for (Map.Entry<String, Integer> countEntry : valueCounts.entrySet()) {
			final String currentValue = countEntry.getKey();
			final AtomicInteger positiveCount = positiveCounts.get(currentValue);
			if (positiveCount != null) {
				newValues.put(currentValue, smoothing(positiveCount.get() / (double) countEntry.getValue(), countEntry.getValue(), globalMean));
			} else {
				newValues.put(currentValue, smoothing(0.0, countEntry.getValue(), globalMean));
			}
		}
	}

	private double smoothing(double unsmoothedValue, int numberOfValues, double globalMean) {
		// Blends a value's rate with the global mean, weighted by its count n and the smoothing
		// factor s: with n=10, rate 0.4, mean 0.2 and s=100 this gives (4+20)/110 ≈ 0.218; with
		// s=0 the raw rate comes back unchanged.
		return (numberOfValues * unsmoothedValue + smoothing * globalMean) / (numberOfValues + smoothing);
	}

	@Override
	public void apply(ExampleSet exampleSet) {
		final Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		// Special attributes such as the label are left untouched.
		if (exampleSet.getAttributes().getRole(oldAttribute).isSpecial()) {
			return;
		}
		// Created under a TEMP prefix so it does not share the original name while both attributes
		// are present; it takes that name once the original is removed.
		final Attribute newAttribute = AttributeFactory.createAttribute("TEMP " + this.attributeName, Ontology.REAL);
		exampleSet.getExampleTable().addAttribute(newAttribute);
		exampleSet.getAttributes().addRegular(newAttribute);

		for (Example example : exampleSet) {
			final String currentValue = example.getNominalValue(oldAttribute);
			// Values with no entry from train fall back to the global mean.
			example.setValue(newAttribute, newValues.getOrDefault(currentValue, globalMean));
		}

		// remove old attribute and rename new attribute
		exampleSet.getAttributes().remove(oldAttribute);
		newAttribute.setName(attributeName);
	}
}
