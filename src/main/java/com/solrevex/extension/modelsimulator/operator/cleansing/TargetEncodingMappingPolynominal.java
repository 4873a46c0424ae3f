/*
 * Replaces one nominal attribute with one real-valued column per label class, each holding the
 * smoothed share of that class among examples with the same nominal value. train repeats the
 * two-class count once for every class in the label's value-count statistics, storing a per-class
 * mapping and a per-class global mean. apply reads only that state, so train must come first. The
 * original attribute is removed and not replaced under its own name.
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

public class TargetEncodingMappingPolynominal implements TargetEncodingMapping {

	private static final long serialVersionUID = 4833848168524546686L;

	private String attributeName;

	private int smoothing;

	/**
	 * Class name to (nominal value to smoothed class share), filled by train.
	 */
	private Map<String, Map<String, Double>> class2NewValues = new HashMap<>();

	/**
	 * Share of each class in the whole set, used as its prior and as the fallback for unseen
	 * values.
	 */
	private Map<String, Double> globalMeans = new HashMap<>();

	protected TargetEncodingMappingPolynominal() {
	}

	TargetEncodingMappingPolynominal(String attributeName, int smoothing) {
		this.attributeName = attributeName;
		this.smoothing = smoothing;
	}

	@Override
	public void train(ExampleSet exampleSet, PreparationStatistics statistics) throws OperatorException {
		final Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		final Attribute label = exampleSet.getAttributes().getLabel();
		if (label == null) {
			throw new UserError(null, 105);
		}
		if (!label.isNominal()) {
			throw new UserError(null, 101, "target encoding", label.getName());
		}
		if (exampleSet.size() <= 0) {
			throw new UserError(null, 117);
		}
		final Map<String, Integer> classCounts = statistics.getNominalValueCountHandler().getValueCounts(label.getName());
		// Each class takes a turn as the positive class, so the example set is scanned once per
		// class: 3 classes over 1000 examples means 3000 reads.
		for (Map.Entry<String, Integer> classCountEntry : classCounts.entrySet()) {
			final String positiveClass = classCountEntry.getKey();
			// count positive examples per distinct value
			Map<String, AtomicInteger> positiveCounts = new HashMap<>();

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

			// Share of the current class, e.g. 250 of 1000 examples gives 0.25.
			double globalMean = (double) statistics.getNominalValueCountHandler().getValueCounts(label.getName()).get(positiveClass)
					/ exampleSet.size();
			globalMeans.put(positiveClass, globalMean);
			Map<String, Double> newValues = new HashMap<>();
			class2NewValues.put(positiveClass, newValues);

			// now build the mapping
			final Map<String, Integer> valueCounts = statistics.getNominalValueCountHandler().getValueCounts(attributeName);
			// Keys come from the attribute's value counts in the statistics; values never seen
			// with the current class get smoothing(0.0, ...).
			for (Map.Entry<String, Integer> countEntry : valueCounts.entrySet()) {
				final String currentValue = countEntry.getKey();
				final AtomicInteger positiveCount = positiveCounts.get(currentValue);
				if (positiveCount != null) {
					newValues.put(currentValue, smoothing(positiveCount.get() / (double) countEntry.getValue(), countEntry.getValue(),
							globalMean));
				} else {
					newValues.put(currentValue, smoothing(0.0, countEntry.getValue(), globalMean));
				}
			}
		}
	}

	private double smoothing(double unsmoothedValue, int numberOfValues, double globalMean) {
		// Same blend as the two-class case, (n·rate + s·mean)/(n+s): with n=20, rate 0.5, mean
		// 0.25 and s=100 the result is (10+25)/120 ≈ 0.292, so rare values are pulled toward the
		// class mean.
		return (numberOfValues * unsmoothedValue + smoothing * globalMean) / (numberOfValues + smoothing);
	}

	@Override
	public void apply(ExampleSet exampleSet) {
		final Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		// Special attributes are left as they are.
		if (exampleSet.getAttributes().getRole(oldAttribute).isSpecial()) {
			return;
		}
		for (Map.Entry<String, Map<String, Double>> newValueEntry : class2NewValues.entrySet()) {
			final String currentClass = newValueEntry.getKey();
			// The column name joins attribute and class, e.g. colour with class red gives "colour
			// for red".
			final Attribute newAttribute = AttributeFactory
					.createAttribute(this.attributeName + " for " + currentClass, Ontology.REAL);
			exampleSet.getExampleTable().addAttribute(newAttribute);
			exampleSet.getAttributes().addRegular(newAttribute);
			final double globalMean = globalMeans.get(currentClass);
			final Map<String, Double> currentMapping = newValueEntry.getValue();
			for (Example example : exampleSet) {
				final String currentValue = example.getNominalValue(oldAttribute);
				// Nominal values missing from this class's mapping get that class's global mean.
				example.setValue(newAttribute, currentMapping.getOrDefault(currentValue, globalMean));
			}
		}

		// remove old attribute
		exampleSet.getAttributes().remove(oldAttribute);
	}
}
