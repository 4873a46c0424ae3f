// Stand-in for the SolreVex Studio core: linear regression, a (weighted) least-squares fit whose coefficients are its attribute weights.
package com.solrevex.operator.learner.functions.linear;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.PredictionModel;

public class LinearRegression extends AbstractLearner {

	private double[] coefficients;
	private List<String> names;

	public LinearRegression(OperatorDescription description) {
		super(description);
	}

	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = regulars(exampleSet);
		double[][] x = design(exampleSet, attributes);
		double[] y = new double[exampleSet.size()];
		Attribute label = exampleSet.getAttributes().getLabel();
		for (int i = 0; i < y.length; i++) {
			y[i] = exampleSet.getExample(i).getValue(label);
		}
		coefficients = weightedLeastSquares(x, y, rowWeights(exampleSet));
		names = new ArrayList<>();
		attributes.forEach(a -> names.add(a.getName()));
		return new LinearModel(exampleSet, coefficients, null);
	}

	@Override
	public boolean canCalculateWeights() {
		return true;
	}

	/** The coefficient of each regular attribute. */
	@Override
	public AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException {
		return weights(names, coefficients);
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability == OperatorCapability.NUMERICAL_ATTRIBUTES || capability == OperatorCapability.BINOMINAL_ATTRIBUTES
				|| capability == OperatorCapability.NUMERICAL_LABEL || capability == OperatorCapability.WEIGHTED_EXAMPLES;
	}

	public static List<Attribute> regulars(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		exampleSet.getAttributes().forEach(attributes::add);
		return attributes;
	}

	/** Rows of [1, x1, ..., xn]; a nominal value counts as its index. */
	public static double[][] design(ExampleSet exampleSet, List<Attribute> attributes) {
		double[][] x = new double[exampleSet.size()][attributes.size() + 1];
		for (int i = 0; i < x.length; i++) {
			Example example = exampleSet.getExample(i);
			x[i][0] = 1;
			for (int j = 0; j < attributes.size(); j++) {
				x[i][j + 1] = example.getValue(attributes.get(j));
			}
		}
		return x;
	}

	/** The weight attribute's values, or all 1. */
	public static double[] rowWeights(ExampleSet exampleSet) {
		double[] w = new double[exampleSet.size()];
		Attribute weight = exampleSet.getAttributes().getWeight();
		for (int i = 0; i < w.length; i++) {
			w[i] = weight == null ? 1 : exampleSet.getExample(i).getValue(weight);
		}
		return w;
	}

	/** Coefficients (intercept first) minimising sum w (y - x b)^2, by the normal equations; a tiny ridge keeps them solvable. */
	public static double[] weightedLeastSquares(double[][] x, double[] y, double[] w) {
		int n = x.length == 0 ? 1 : x[0].length;
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < x.length; i++) {
			for (int j = 0; j < n; j++) {
				for (int k = 0; k < n; k++) {
					a[j][k] += w[i] * x[i][j] * x[i][k];
				}
				a[j][n] += w[i] * x[i][j] * y[i];
			}
		}
		for (int j = 1; j < n; j++) {
			a[j][j] += 1e-9;
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
					pivot = r;
				}
			}
			double[] t = a[col];
			a[col] = a[pivot];
			a[pivot] = t;
			if (a[col][col] == 0) {
				continue;
			}
			for (int r = 0; r < n; r++) {
				if (r != col) {
					double f = a[r][col] / a[col][col];
					for (int k = col; k <= n; k++) {
						a[r][k] -= f * a[col][k];
					}
				}
			}
		}
		double[] b = new double[n];
		for (int j = 0; j < n; j++) {
			b[j] = a[j][j] == 0 ? 0 : a[j][n] / a[j][j];
		}
		return b;
	}

	public static AttributeWeights weights(List<String> names, double[] coefficients) {
		AttributeWeights weights = new AttributeWeights();
		for (int j = 0; j < names.size(); j++) {
			weights.setWeight(names.get(j), coefficients[j + 1]);
		}
		return weights;
	}

	/** Predicts b0 + sum bj xj; with a link "logit" the class whose probability is the logistic of it (positive class). */
	public static class LinearModel extends PredictionModel {

		private static final long serialVersionUID = 1L;
		private final double[] coefficients;
		private final String link;

		public LinearModel(ExampleSet training, double[] coefficients, String link) {
			super(training);
			this.coefficients = coefficients;
			this.link = link;
		}

		/** The intercept first, then one coefficient per regular attribute of the training header. */
		public double[] getCoefficients() {
			return coefficients;
		}

		@Override
		public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) throws OperatorException {
			List<Attribute> attributes = new ArrayList<>();
			for (Attribute a : getTrainingHeader().getAttributes()) {
				attributes.add(exampleSet.getAttributes().get(a.getName()));
			}
			double[][] x = design(exampleSet, attributes);
			for (int i = 0; i < x.length; i++) {
				double eta = 0;
				for (int j = 0; j < coefficients.length; j++) {
					eta += coefficients[j] * x[i][j];
				}
				Example example = exampleSet.getExample(i);
				if (link == null) {
					example.setValue(predictedLabel, eta);
				} else {
					double p = 1 / (1 + Math.exp(-eta));
					Attribute label = getLabel();
					String positive = label.getMapping().getPositiveString();
					String negative = label.getMapping().getNegativeString();
					example.setValue(predictedLabel, p >= 0.5 ? positive : negative);
					example.setValue(exampleSet.getAttributes().getConfidence(positive), p);
					example.setValue(exampleSet.getAttributes().getConfidence(negative), 1 - p);
				}
			}
			return exampleSet;
		}
	}
}
