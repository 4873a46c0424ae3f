// Stand-in for the SolreVex Studio core: the smallest value.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class MinAggregator extends NumericalAggregator {

	public MinAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return java.util.Arrays.stream(values).min().orElse(Double.NaN);
	}
}
