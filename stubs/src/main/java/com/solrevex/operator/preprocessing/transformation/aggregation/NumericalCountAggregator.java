// Stand-in for the SolreVex Studio core: the number of values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class NumericalCountAggregator extends NumericalAggregator {


	@Override
	protected double aggregate(double[] values) {
		return values.length;
	}
}
