// Stand-in for the SolreVex Studio core: the sum of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class SumAggregator extends NumericalAggregator {

	public SumAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return java.util.Arrays.stream(values).sum();
	}
}
