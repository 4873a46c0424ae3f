// Stand-in for the SolreVex Studio core: the product of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class ProductAggregator extends NumericalAggregator {

	public ProductAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return java.util.Arrays.stream(values).reduce(1, (a, b) -> a * b);
	}
}
