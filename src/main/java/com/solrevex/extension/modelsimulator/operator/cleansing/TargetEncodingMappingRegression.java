/*
 * Replaces one nominal attribute with a real-valued column holding the smoothed mean of a
 * numerical label for each nominal value. train sums label values per value from the examples,
 * divides by counts taken from the statistics and smooths toward the label average. apply reads
 * the stored newValues and globalMean, so it needs a prior train.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.Map;

public class TargetEncodingMappingRegression implements TargetEncodingMapping {

	private static final long serialVersionUID = 4833848168524546686L;

	private String attributeName;

	private int smoothing;

	private Map<String, Double> newValues = new HashMap<>();

	/**
	 * Label average from the numerical statistics; it is the smoothing prior and the fallback for
	 * unseen values.
	 */
	private double globalMean;

	protected TargetEncodingMappingRegression() {
	}

	TargetEncodingMappingRegression(String attributeName, int smoothing) {
		this.attributeName = attributeName;
		this.smoothing = smoothing;
	}

	@Override
	public void train(ExampleSet exampleSet, PreparationStatistics statistics) throws OperatorException {
		// sum up label values per distinct value
		Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		Attribute label = exampleSet.getAttributes().getLabel();

		if (label == null) {
			throw new UserError(null, 105);
		}
		// Unlike the classification mappings, this one requires a numerical label.
		if (!label.isNumerical()) {
			throw new UserError(null, 102, "target encoding", label.getName());
		}
		if (exampleSet.size() <= 0) {
			throw new UserError(null, 117);
		}
		Map<String, Double> sums = new HashMap<>();
		// Accumulates the label sum per nominal value; the first example of a value starts its
		// sum.
		for (Example example : exampleSet) {
			final String currentValue = example.getNominalValue(oldAttribute);
			final double currentLabel = example.getValue(label);
			Double currentSum = sums.get(currentValue);
			if (currentSum == null) {
				sums.put(currentValue, currentLabel);
			} else {
				sums.put(currentValue, currentLabel + currentSum);
			}
		}

		// determine global mean
		globalMean = statistics.getNumericalStatisticsHandler().getStatistics(label.getName()).get(NumericalStatisticsHandler.Type.AVG);

		// now build the mapping
		final Map<String, Integer> valueCounts = statistics.getNominalValueCountHandler().getValueCounts(attributeName);
		// Mean label per value is the sum divided by the count from the statistics, e.g. a sum of
		// 30 over 6 examples gives 5.0; a value with no sum starts from 0.0.
		for (Map.Entry<String, Integer> countEntry : valueCounts.entrySet()) {
			final String currentValue = countEntry.getKey();
			final Double currentSum = sums.get(countEntry.getKey());
			if (currentSum != null) {
				newValues.put(currentValue, smoothing(currentSum / countEntry.getValue(), countEntry.getValue(), globalMean));
			} else {
				newValues.put(currentValue, smoothing(0.0, countEntry.getValue(), globalMean));
			}
		}
	}

	private double smoothing(double unsmoothedValue, int numberOfValues, double globalMean) {
		// With n=6, mean 5.0, label average 2.0 and s=100 the result is (30+200)/106 ≈ 2.17, so
		// small groups stay near the label average.
		return (numberOfValues * unsmoothedValue + smoothing * globalMean) / (numberOfValues + smoothing);
	}

	@Override
	public void apply(ExampleSet exampleSet) {
		final Attribute oldAttribute = exampleSet.getAttributes().get(attributeName);
		if (exampleSet.getAttributes().getRole(oldAttribute).isSpecial()) {
			return;
		}
		// The TEMP prefix keeps the new column's name apart from the original until the original
		// is removed and the new column takes its name.
		final Attribute newAttribute = AttributeFactory.createAttribute("TEMP " + this.attributeName, Ontology.REAL);
		exampleSet.getExampleTable().addAttribute(newAttribute);
		exampleSet.getAttributes().addRegular(newAttribute);

		for (Example example : exampleSet) {
			final String currentValue = example.getNominalValue(oldAttribute);
			// Unseen nominal values get the label average.
			example.setValue(newAttribute, newValues.getOrDefault(currentValue, globalMean));
		}

		// remove old attribute and rename new attribute
		exampleSet.getAttributes().remove(oldAttribute);
		newAttribute.setName(attributeName);
	}
}
