/*
 * Fits a Gaussian distribution to each class sample with smile's sample constructor;
 * isRealDistribution is true, so applyOnData scores the raw double values.
 */
package com.solrevex.extension.operator.models.density_estimator;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;

import smile.stat.distribution.AbstractDistribution;
import smile.stat.distribution.GaussianDistribution;

public class NormalEstimator extends AbstractEstimator {

	private static final long serialVersionUID = -2464514930543175983L;

	public NormalEstimator(ExampleSet exa) {
		super(exa);
		this.isRealDistribution = true;
	}

	@Override
	public AbstractDistribution getEstimatedDistribution(double[] values) {
		return new GaussianDistribution(values);
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return (null);
	}
}
