// Stand-in for the SolreVex Studio core: the sample variance of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class VarianceAggregator extends NumericalAggregator {

	public VarianceAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return values.length < 2 ? 0 : new org.apache.commons.math3.stat.descriptive.moment.Variance().evaluate(values);
	}
}
