// Stand-in for the SolreVex Studio core: the root of the mean squared difference of label and prediction.
package com.solrevex.operator.performance;

import com.solrevex.example.Example;

public class RootMeanSquaredError extends MeasuredPerformance {

	private static final long serialVersionUID = 1L;

	@Override
	public void countExample(Example example) {
		double difference = example.getLabel() - example.getPredictedLabel();
		add(difference * difference);
	}

	@Override
	public String getName() {
		return "root_mean_squared_error";
	}

	@Override
	public double getAverage() {
		return Math.sqrt(super.getAverage());
	}
}
