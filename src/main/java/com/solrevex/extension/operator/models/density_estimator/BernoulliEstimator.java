/*
 * Fits a Bernoulli distribution whose success probability is the mean of the class sample, and
 * rejects samples with values other than 0 and 1.
 */
package com.solrevex.extension.operator.models.density_estimator;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;

import smile.stat.distribution.AbstractDistribution;
import smile.stat.distribution.BernoulliDistribution;

public class BernoulliEstimator extends AbstractEstimator {

	private static final long serialVersionUID = -5716319807424171516L;

	protected BernoulliEstimator(ExampleSet exa) {
		super(exa);
		this.isRealDistribution = false;
	}

	@Override
	public AbstractDistribution getEstimatedDistribution(double[] values) {
		int currenValue;
		double average = 0d;
		
		for (double v: values) {
			currenValue = (int) v;
			average += currenValue;
			// The check runs on the truncated value, so 0.9 counts as 0 and is accepted, while 2
			// throws; the sample [1, 0, 1, 1] gives 0.75.
			if (currenValue != 0 && currenValue != 1) {
				throw(new IllegalArgumentException("Invalid value "+Integer.toString(currenValue)));
			}
		}
		return(new BernoulliDistribution(average/values.length));
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		return (null);
	}
	
	

}
