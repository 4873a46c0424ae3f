// Stand-in for the SolreVex Studio core: naive Bayes: class priors, per class a Gaussian of each numerical attribute and Laplace-corrected value counts of each nominal one.
package com.solrevex.operator.learner.bayes;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.SimplePredictionModel;
import com.solrevex.operator.learner.functions.linear.LinearRegression;

public class NaiveBayes extends AbstractLearner {

	public NaiveBayes(OperatorDescription description) {
		super(description);
	}

	/** Sums each class's weight and, per class, each attribute's value counts (nominal) or weight, sum and square sum. */
	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getAttributes().getLabel();
		List<Attribute> attributes = LinearRegression.regulars(exampleSet);
		double[] weights = LinearRegression.rowWeights(exampleSet);
		int classes = label.getMapping().size();
		double[] classWeights = new double[classes];
		double[][][] statistics = new double[attributes.size()][classes][];
		for (int a = 0; a < attributes.size(); a++) {
			for (int c = 0; c < classes; c++) {
				statistics[a][c] = new double[attributes.get(a).isNominal() ? attributes.get(a).getMapping().size() : 3];
			}
		}
		for (int i = 0; i < exampleSet.size(); i++) {
			Example example = exampleSet.getExample(i);
			double y = example.getValue(label);
			if (Double.isNaN(y)) {
				continue;
			}
			classWeights[(int) y] += weights[i];
			for (int a = 0; a < attributes.size(); a++) {
				double value = example.getValue(attributes.get(a));
				double[] counts = statistics[a][(int) y];
				if (Double.isNaN(value)) {
					continue;
				} else if (attributes.get(a).isNominal()) {
					counts[(int) value] += weights[i];
				} else {
					counts[0] += weights[i];
					counts[1] += weights[i] * value;
					counts[2] += weights[i] * value * value;
				}
			}
		}
		return new NaiveBayesModel(exampleSet, classWeights, statistics);
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.NUMERICAL_LABEL && capability != OperatorCapability.ONE_CLASS_LABEL
				&& capability != OperatorCapability.NO_LABEL && capability != OperatorCapability.UPDATABLE
				&& capability != OperatorCapability.FORMULA_PROVIDER;
	}

	/** Predicts the class of the highest posterior; missing and unknown values are left out. */
	public static class NaiveBayesModel extends SimplePredictionModel {

		private static final long serialVersionUID = 1L;
		private final double[] classWeights;
		private final double[][][] statistics;

		public NaiveBayesModel(ExampleSet exampleSet, double[] classWeights, double[][][] statistics) {
			super(exampleSet);
			this.classWeights = classWeights;
			this.statistics = statistics;
		}

		@Override
		public double predict(Example example) throws OperatorException {
			double total = 0;
			for (double weight : classWeights) {
				total += weight;
			}
			double[] scores = new double[classWeights.length];
			for (int c = 0; c < scores.length; c++) {
				scores[c] = Math.log((classWeights[c] + 1) / (total + scores.length));
			}
			int a = 0;
			for (Attribute trained : getTrainingHeader().getAttributes()) {
				Attribute attribute = example.getAttributes().get(trained.getName());
				for (int c = 0; attribute != null && c < scores.length; c++) {
					scores[c] += logLikelihood(trained, statistics[a][c], example, attribute);
				}
				a++;
			}
			return setConfidences(example, scores);
		}

		private static double logLikelihood(Attribute trained, double[] counts, Example example, Attribute attribute) {
			if (trained.isNominal()) {
				int index = trained.getMapping().getIndex(example.getValueAsString(attribute));
				double sum = 0;
				for (double count : counts) {
					sum += count;
				}
				return index < 0 ? 0 : Math.log((counts[index] + 1) / (sum + counts.length));
			}
			double value = example.getValue(attribute);
			if (Double.isNaN(value) || counts[0] <= 0) {
				return 0;
			}
			double mean = counts[1] / counts[0];
			double variance = Math.max(counts[2] / counts[0] - mean * mean, 1e-9);
			return -0.5 * Math.log(2 * Math.PI * variance) - (value - mean) * (value - mean) / (2 * variance);
		}
	}
}
