package com.solrevex.extension.operator.anomaly;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.OperatorException;

import java.io.Serializable;

import smile.stat.distribution.MultivariateGaussianMixture;

/**
 * Fits a {@link MultivariateGaussianMixture} to an example set and applies the score to an example
 * set.
 *
 */
public class MultivariateGaussianMixtureModel extends AnomalyPredictionModel implements Serializable {

	private static final long serialVersionUID = 5834394253003990127L;
	private int k;
	private boolean useDiagonal;
	/**
	 * This defaults to true, so a plain fit(ExampleSet) uses BIC optimization.
	 */
	private boolean useBicOptimization = true;
	/**
	 * The raw training matrix is kept in the model and travels with it. The mixture is refitted
	 * from it on every apply.
	 */
	private double[][] trainingData;

	String serializedMultvariateGaussianMixture;

	protected MultivariateGaussianMixtureModel(ExampleSet trainingExampleSet) {
		super(trainingExampleSet);
	}

	/**
	 * Stores the training data and uses a fixed number of components instead of BIC optimization.
	 *
	 * @param trainingExampleSet
	 *            Training data
	 */
	public void fit(ExampleSet trainingExampleSet, int k, boolean useDiagonal) {
		this.k = k;
		this.useDiagonal = useDiagonal;
		// The settings must be stored before delegating, because apply reads them later.
		this.useBicOptimization = false;
		this.fit(trainingExampleSet);
	}

	/**
	 * Stores the training data; the mixture itself is fitted when the model is applied.
	 *
	 * @param trainingExampleSet
	 *            Training data
	 */
	@Override
	public void fit(ExampleSet trainingExampleSet) {
		trainingData = SmileHelper.exampleSetToDoubleArray(trainingExampleSet, getTrainingAttributes());
	}

	/**
	 * Applies the fitted distribution to a example set. Adds the score as a new attribute having the role
	 * score.
	 *
	 * @throws OperatorException
	 */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Attribute scoreAttribute = addScoreAttribute(exampleSet);
		// Row i follows the example set's iteration order, which is why the loop below indexes
		// newData with a running counter.
		double[][] newData = SmileHelper.exampleSetToDoubleArray(exampleSet, getTrainingAttributes());
		MultivariateGaussianMixture multivariateGaussianMixture;
		if (useBicOptimization) {
			// A new mixture is fitted on each call, so repeated applies can give different scores
			// if the fit is not deterministic.
			multivariateGaussianMixture = new MultivariateGaussianMixture(trainingData);
		} else {
			multivariateGaussianMixture = new MultivariateGaussianMixture(trainingData, k, useDiagonal);
		}
		int i = 0;
		for (Example e : exampleSet) {
			// The score is the mixture density at the example. Lower values mean the example is
			// less likely under the training data.
			double p = multivariateGaussianMixture.p(newData[i]);
			e.setValue(scoreAttribute, p);
			i++;
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		return "Multivariate Gaussian Mixture Model";
	}
}
