/*
 * Fits an exponential distribution to each class sample through smile's sample constructor and
 * marks the estimator as continuous, so applyOnData passes values unrounded. Any
 * IllegalArgumentException from the constructor is handled by learn according to failonError.
 */
package com.solrevex.extension.operator.models.density_estimator;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;

import smile.stat.distribution.AbstractDistribution;
import smile.stat.distribution.ExponentialDistribution;

public class ExponentialEstimator extends AbstractEstimator {

	private static final long serialVersionUID = 2785746394510602615L;

	public ExponentialEstimator(ExampleSet exa) {
		super(exa);
		this.isRealDistribution = true;
	}

	@Override
	public AbstractDistribution getEstimatedDistribution(double[] values) {
		return (new ExponentialDistribution(values));
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return (null);
	}
}
