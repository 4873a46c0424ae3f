package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.SimpleHistogramBin;
import org.jfree.data.statistics.SimpleHistogramDataset;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;


/**
 * The distribution of each attribute on the sampled rows: a histogram of equal bins for a numerical or date
 * attribute, the counts of its most frequent values for a nominal one. The charts are made from the kept counts.
 */
public class DistributionHandler {

	static final int BINS = 10;
	private static final int MAX_NOMINAL_VALUES = 20;

	/** Attribute name to its lowest and highest value, then the count of each bin. */
	private Map<String, double[]> histograms = new HashMap<>();
	/** Attribute name to its most frequent values and their counts. */
	private Map<String, Map<String, Integer>> nominalCounts = new HashMap<>();
	private boolean[] samplingSelection;

	DistributionHandler() {
	}

	DistributionHandler(DistributionHandler other) {
		histograms = new HashMap<>(other.histograms);
		nominalCounts = new HashMap<>(other.nominalCounts);
		samplingSelection = other.samplingSelection;
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		histograms.remove(attribute.getName());
		nominalCounts.remove(attribute.getName());
		samplingSelection = QualityMeasurementsHandler.createSamplingSelection(exampleSet);
		if (attribute.isNominal()) {
			Map<String, Integer> counts = new HashMap<>();
			int row = 0;
			for (Example example : exampleSet) {
				if (samplingSelection[row++] && !Double.isNaN(example.getValue(attribute))) {
					counts.merge(example.getNominalValue(attribute), 1, Integer::sum);
				}
			}
			Map<String, Integer> top = new LinkedHashMap<>();
			counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(MAX_NOMINAL_VALUES)
					.forEach(e -> top.put(e.getKey(), e.getValue()));
			nominalCounts.put(attribute.getName(), top);
			return;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value) && !Double.isInfinite(value)) {
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		if (min > max) {
			return;
		}
		double[] histogram = new double[BINS + 2];
		histogram[0] = min;
		histogram[1] = max > min ? max : min + 1;
		double width = (histogram[1] - min) / BINS;
		int row = 0;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (samplingSelection[row++] && !Double.isNaN(value) && !Double.isInfinite(value)) {
				histogram[2 + Math.min(BINS - 1, (int) ((value - min) / width))]++;
			}
		}
		histograms.put(attribute.getName(), histogram);
	}

	/** The histogram of a numerical or date attribute (no bins for another). */
	public SimpleHistogramDataset getNumericalDistribution(String attributeName) {
		SimpleHistogramDataset dataset = new SimpleHistogramDataset(attributeName);
		dataset.setAdjustForBinSize(false);
		double[] histogram = histograms.get(attributeName);
		if (histogram != null) {
			double width = (histogram[1] - histogram[0]) / BINS;
			for (int bin = 0; bin < BINS; bin++) {
				double lower = histogram[0] + bin * width;
				SimpleHistogramBin histogramBin = new SimpleHistogramBin(lower,
						bin == BINS - 1 ? histogram[1] : histogram[0] + (bin + 1) * width, true, bin == BINS - 1);
				histogramBin.setItemCount((int) histogram[2 + bin]);
				dataset.addBin(histogramBin);
			}
		}
		return dataset;
	}

	/** The counts of the most frequent values of a nominal attribute (none for another). */
	public CategoryDataset getNominalDistribution(String attributeName) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		nominalCounts.getOrDefault(attributeName, Map.of()).forEach((value, count) -> dataset.addValue(count, attributeName, value));
		return dataset;
	}

	/** Which rows of the last data the distributions were counted on. */
	public boolean[] getSamplingSelection() {
		return samplingSelection;
	}
}
