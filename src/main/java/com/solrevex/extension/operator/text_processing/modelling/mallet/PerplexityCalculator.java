package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.topics.MarginalProbEstimator;
import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.types.FeatureSequence;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

/**
 * Estimates the perplexity of a topic model on documents: exp(-log likelihood / number of tokens),
 * with the likelihood estimated by Mallet's left-to-right sampler.
 */
public class PerplexityCalculator {

	private static final int NUMBER_OF_PARTICLES = 10;

	private final ParallelTopicModel topicModel;

	public PerplexityCalculator(ParallelTopicModel topicModel) {
		this.topicModel = topicModel;
	}

	public double estimatePerplexity(InstanceList instances) {
		MarginalProbEstimator estimator = topicModel.getProbEstimator();
		// the model's seed makes the estimate repeatable for a reproducible model
		estimator.setRandomSeed(topicModel.randomSeed);
		double logLikelihood = estimator.evaluateLeftToRight(instances, NUMBER_OF_PARTICLES, false, null);
		long tokens = 0;
		for (Instance instance : instances) {
			tokens += ((FeatureSequence) instance.getData()).getLength();
		}
		return Math.exp(-logLikelihood / tokens);
	}
}
