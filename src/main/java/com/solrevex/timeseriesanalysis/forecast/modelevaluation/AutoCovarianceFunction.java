package com.solrevex.timeseriesanalysis.forecast.modelevaluation;

import java.util.Arrays;

/**
 * The sample auto covariance gamma(k) of a series for k = 1..maximum lag.
 */
public class AutoCovarianceFunction extends EvaluationFunction {

	public AutoCovarianceFunction(int maxLag) {
		super(maxLag);
	}

	@Override
	public String getName() {
		return "autocovariance";
	}

	@Override
	public String getPostFix() {
		return "_acvf";
	}

	@Override
	public double[] compute(double[] values) {
		double[] gamma = autoCovariances(values, getMaxLag());
		return Arrays.copyOfRange(gamma, 1, gamma.length);
	}
}
