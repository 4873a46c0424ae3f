// Stand-in for the SolreVex Studio core: the mean of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class MeanAggregator extends NumericalAggregator {

	public MeanAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return java.util.Arrays.stream(values).average().orElse(Double.NaN);
	}
}
