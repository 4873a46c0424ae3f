package com.solrevex.timeseriesanalysis.forecast.modelevaluation;

/**
 * The sample partial auto correlation phi(k,k) of a series for k = 1..maximum lag, by the
 * Durbin-Levinson recursion on the sample auto correlations rho:
 * phi(1,1) = rho(1);
 * phi(k,k) = (rho(k) - sum_{j=1}^{k-1} phi(k-1,j) rho(k-j)) / (1 - sum_{j=1}^{k-1} phi(k-1,j) rho(j));
 * phi(k,j) = phi(k-1,j) - phi(k,k) phi(k-1,k-j).
 */
public class PartialAutoCorrelationFunction extends EvaluationFunction {

	public PartialAutoCorrelationFunction(int maxLag) {
		super(maxLag);
	}

	@Override
	public String getName() {
		return "partial autocorrelation";
	}

	@Override
	public String getPostFix() {
		return "_pacf";
	}

	@Override
	public double[] compute(double[] values) {
		int maxLag = getMaxLag();
		double[] rho = AutoCorrelationFunction.autoCorrelations(values, maxLag);
		double[] pacf = new double[maxLag];
		// phi[j] holds phi(k-1, j) for j = 1..k-1
		double[] phi = new double[maxLag + 1];
		for (int k = 1; k <= maxLag; k++) {
			double numerator = rho[k - 1];
			double denominator = 1;
			for (int j = 1; j < k; j++) {
				numerator -= phi[j] * rho[k - j - 1];
				denominator -= phi[j] * rho[j - 1];
			}
			double phiKK = numerator / denominator;
			double[] next = phi.clone();
			for (int j = 1; j < k; j++) {
				next[j] = phi[j] - phiKK * phi[k - j];
			}
			next[k] = phiKK;
			phi = next;
			pacf[k - 1] = phiKK;
		}
		return pacf;
	}
}
