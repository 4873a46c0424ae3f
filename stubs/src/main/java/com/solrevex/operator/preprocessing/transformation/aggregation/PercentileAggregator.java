// Stand-in for the SolreVex Studio core: the given percentile (0 to 100, by default 50) of the values.
package com.solrevex.operator.preprocessing.transformation.aggregation;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class PercentileAggregator extends NumericalAggregator {

	private double percentile = 50;

	public PercentileAggregator(Object function) {
	}

	public void setPercentile(double percentile) {
		this.percentile = percentile;
	}

	@Override
	protected double aggregate(double[] values) {
		return new Percentile(percentile).evaluate(values);
	}
}
