package com.solrevex.extension.operator.models.density_estimator;

import smile.stat.distribution.AbstractDistribution;

/**
 * Dummy distribution used where a distribution could not be fitted and failonError is off. Every
 * density, probability and moment is missing (NaN).
 */
public class UnbuildableDistribution extends AbstractDistribution {

	private static final long serialVersionUID = -6017563390233371235L;

	@Override
	public int npara() {
		return 0;
	}

	@Override
	public double mean() {
		return Double.NaN;
	}

	@Override
	public double var() {
		return Double.NaN;
	}

	@Override
	public double sd() {
		return Double.NaN;
	}

	@Override
	public double entropy() {
		return Double.NaN;
	}

	@Override
	public double rand() {
		return Double.NaN;
	}

	@Override
	public double p(double x) {
		return Double.NaN;
	}

	@Override
	public double logp(double x) {
		return Double.NaN;
	}

	@Override
	public double cdf(double x) {
		return Double.NaN;
	}

	@Override
	public double quantile(double p) {
		return Double.NaN;
	}

	@Override
	public String toString() {
		return "Unbuildable distribution";
	}
}
