package com.solrevex.timeseriesanalysis.forecast.modelevaluation;

/**
 * The sample auto correlation rho(k) = gamma(k) / gamma(0) of a series for k = 1..maximum lag.
 */
public class AutoCorrelationFunction extends EvaluationFunction {

	public AutoCorrelationFunction(int maxLag) {
		super(maxLag);
	}

	@Override
	public String getName() {
		return "autocorrelation";
	}

	@Override
	public String getPostFix() {
		return "_acf";
	}

	@Override
	public double[] compute(double[] values) {
		return autoCorrelations(values, getMaxLag());
	}

	/** rho(1..maxLag); a constant series (gamma(0) = 0) gives NaN. */
	static double[] autoCorrelations(double[] values, int maxLag) {
		double[] gamma = autoCovariances(values, maxLag);
		double[] rho = new double[maxLag];
		for (int k = 1; k <= maxLag; k++) {
			rho[k - 1] = gamma[k] / gamma[0];
		}
		return rho;
	}
}
