// Stand-in for the SolreVex Studio core: the sample standard deviation of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

public class StandardDeviationAggregator extends NumericalAggregator {

	public StandardDeviationAggregator(Object function) {
	}

	@Override
	protected double aggregate(double[] values) {
		return values.length < 2 ? 0 : new org.apache.commons.math3.stat.descriptive.moment.StandardDeviation().evaluate(values);
	}
}
