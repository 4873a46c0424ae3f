// Stand-in for the SolreVex Studio core: the most frequent value (the smallest of equally frequent ones).
package com.solrevex.operator.preprocessing.transformation.aggregation;

import java.util.Map;
import java.util.TreeMap;

public class NumericalModeAggregator extends NumericalAggregator {

	@Override
	protected double aggregate(double[] values) {
		Map<Double, Integer> counts = new TreeMap<>();
		for (double value : values) {
			counts.merge(value, 1, Integer::sum);
		}
		double mode = Double.NaN;
		int best = 0;
		for (Map.Entry<Double, Integer> entry : counts.entrySet()) {
			if (entry.getValue() > best) {
				best = entry.getValue();
				mode = entry.getKey();
			}
		}
		return mode;
	}
}
