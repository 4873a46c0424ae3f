package com.solrevex.timeseriesanalysis.forecast.modelevaluation;

/**
 * A function of the lag, evaluated on a series for the lags 1..maximum lag.
 */
public abstract class EvaluationFunction {

	private final int maxLag;

	/**
	 * @param maxLag
	 *            the largest lag evaluated, at least 1
	 */
	protected EvaluationFunction(int maxLag) {
		if (maxLag < 1) {
			throw new IllegalArgumentException("Maximum lag has to be at least 1. Given value was: " + maxLag);
		}
		this.maxLag = maxLag;
	}

	public int getMaxLag() {
		return maxLag;
	}

	/** The function's name, as offered to the user. */
	public abstract String getName();

	/** Appended to a series name to name the evaluated series. */
	public abstract String getPostFix();

	/**
	 * @return the function's values for the lags 1..maximum lag (a missing value anywhere gives NaN)
	 */
	public abstract double[] compute(double[] values);

	/**
	 * The sample auto covariances gamma(0..maxLag): gamma(k) = 1/n * sum_{t=0}^{n-1-k} (x_t - mean) *
	 * (x_{t+k} - mean); lags at or beyond the length give 0.
	 */
	protected static double[] autoCovariances(double[] values, int maxLag) {
		int n = values.length;
		double mean = 0;
		for (double value : values) {
			mean += value;
		}
		mean /= n;
		double[] gamma = new double[maxLag + 1];
		for (int k = 0; k <= maxLag; k++) {
			double sum = 0;
			for (int t = 0; t + k < n; t++) {
				sum += (values[t] - mean) * (values[t + k] - mean);
			}
			gamma[k] = sum / n;
		}
		return gamma;
	}
}
