// Stand-in for the SolreVex Studio core: the median of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class MedianAggregator extends NumericalAggregator {

	public MedianAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return new org.apache.commons.math3.stat.descriptive.rank.Median().evaluate(values);
	}
}
