// Stand-in for the SolreVex Studio core: the largest value.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class MaxAggregator extends NumericalAggregator {

	public MaxAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return java.util.Arrays.stream(values).max().orElse(Double.NaN);
	}
}
