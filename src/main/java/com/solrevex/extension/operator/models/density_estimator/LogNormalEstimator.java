/*
 * Fits a log-normal distribution to each class sample through smile's sample constructor. Being
 * continuous, its density is evaluated on unrounded values, and any IllegalArgumentException from
 * the constructor is handled by learn according to failonError.
 */
package com.solrevex.extension.operator.models.density_estimator;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;

import smile.stat.distribution.AbstractDistribution;
import smile.stat.distribution.LogNormalDistribution;

public class LogNormalEstimator extends AbstractEstimator {

	private static final long serialVersionUID = 837434457988078351L;

	protected LogNormalEstimator(ExampleSet exa) {
		super(exa);
		this.isRealDistribution = true;

	}

	@Override
	public AbstractDistribution getEstimatedDistribution(double[] values) {
		return(new LogNormalDistribution(values));
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return (null);
	}
		
}
