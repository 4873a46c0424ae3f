// Stand-in for the SolreVex Studio core: the H2O deep learning learner: a small feed-forward net (one hidden layer of tanh units) trained by stochastic gradient descent from a fixed seed; softmax outputs for classes, one linear output for a number.
package com.solrevex.h2o.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.SimplePredictionModel;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.tools.RandomGenerator;

public class DeepLearningOperator extends AbstractLearner {

	private static final int HIDDEN = 10;
	private static final int EPOCHS = 100;
	private static final double RATE = 0.05;

	public DeepLearningOperator(OperatorDescription description) {
		super(description);
	}

	/** Standardizes the inputs (and a numerical label), then runs the epochs over the rows in a shuffled order. */
	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		Attribute label = exampleSet.getAttributes().getLabel();
		int inputs = 0;
		for (Attribute attribute : exampleSet.getAttributes()) {
			inputs += attribute.isNominal() ? attribute.getMapping().size() : 1;
		}
		int n = exampleSet.size();
		double[] y = new double[n];
		NetModel model = new NetModel(exampleSet, inputs, label.isNominal() ? label.getMapping().size() : 1);
		double[][] x = new double[n][];
		for (int i = 0; i < n; i++) {
			x[i] = model.encode(exampleSet.getExample(i));
			y[i] = exampleSet.getExample(i).getValue(label);
		}
		model.standardize(x, label.isNominal() ? null : y);
		for (int i = 0; i < n; i++) {
			x[i] = model.scale(x[i]);
		}
		double[] weights = LinearRegression.rowWeights(exampleSet);
		Random random = new RandomGenerator(RandomGenerator.DEFAULT_SEED);
		model.initialize(random);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			order.add(i);
		}
		double[] hidden = new double[HIDDEN];
		for (int epoch = 0; epoch < EPOCHS; epoch++) {
			Collections.shuffle(order, random);
			for (int i : order) {
				double[] outputs = model.forward(x[i], hidden);
				double[] delta = label.isNominal() ? PredictionModel.softmax(outputs) : outputs;
				if (label.isNominal()) {
					delta[(int) y[i]] -= 1;
				} else {
					delta[0] -= (y[i] - model.labelMean) / model.labelScale;
				}
				for (int o = 0; o < delta.length; o++) {
					delta[o] *= weights[i];
				}
				model.backward(x[i], hidden, delta);
			}
		}
		return model;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.ONE_CLASS_LABEL && capability != OperatorCapability.NO_LABEL
				&& capability != OperatorCapability.MISSING_VALUES && capability != OperatorCapability.UPDATABLE
				&& capability != OperatorCapability.FORMULA_PROVIDER;
	}

	/** The net: inputs one per numerical attribute and per value of a nominal one, each standardized. */
	public static class NetModel extends SimplePredictionModel {

		private static final long serialVersionUID = 1L;
		private final double[] means;
		private final double[] scales;
		private final double[][] hiddenWeights;
		private final double[][] outputWeights;
		private double labelMean = 0;
		private double labelScale = 1;

		NetModel(ExampleSet exampleSet, int inputs, int outputs) {
			super(exampleSet);
			means = new double[inputs];
			scales = new double[inputs];
			hiddenWeights = new double[HIDDEN][inputs + 1];
			outputWeights = new double[outputs][HIDDEN + 1];
		}

		/** The unscaled inputs of the example: its numerical values, and a 1 for the value of each nominal attribute. */
		double[] encode(Example example) {
			double[] input = new double[means.length];
			int j = 0;
			for (Attribute trained : getTrainingHeader().getAttributes()) {
				Attribute attribute = example.getAttributes().get(trained.getName());
				if (trained.isNominal()) {
					int index = attribute == null ? -1 : trained.getMapping().getIndex(example.getValueAsString(attribute));
					if (index >= 0) {
						input[j + index] = 1;
					}
					j += trained.getMapping().size();
				} else {
					input[j++] = attribute == null ? Double.NaN : example.getValue(attribute);
				}
			}
			return input;
		}

		/** Takes each input's mean and standard deviation (and a numerical label's) from the training rows. */
		void standardize(double[][] x, double[] y) {
			for (int j = 0; j < means.length; j++) {
				double[] column = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					column[i] = x[i][j];
				}
				double[] meanAndScale = meanAndScale(column);
				means[j] = meanAndScale[0];
				scales[j] = meanAndScale[1];
			}
			if (y != null) {
				double[] meanAndScale = meanAndScale(y);
				labelMean = meanAndScale[0];
				labelScale = meanAndScale[1];
			}
		}

		private static double[] meanAndScale(double[] values) {
			double sum = 0;
			double squares = 0;
			for (double value : values) {
				sum += value;
				squares += value * value;
			}
			double mean = values.length == 0 ? 0 : sum / values.length;
			double variance = values.length == 0 ? 0 : squares / values.length - mean * mean;
			return new double[] { mean, variance > 1e-12 ? Math.sqrt(variance) : 1 };
		}

		double[] scale(double[] input) {
			double[] scaled = new double[input.length];
			for (int j = 0; j < input.length; j++) {
				scaled[j] = Double.isNaN(input[j]) ? 0 : (input[j] - means[j]) / scales[j];
			}
			return scaled;
		}

		void initialize(Random random) {
			for (double[][] layer : new double[][][] { hiddenWeights, outputWeights }) {
				for (double[] unit : layer) {
					for (int j = 0; j < unit.length; j++) {
						unit[j] = (random.nextDouble() * 2 - 1) / Math.sqrt(unit.length);
					}
				}
			}
		}

		/** The output units' values (bias first in each unit's weights); fills the hidden units' values. */
		double[] forward(double[] input, double[] hidden) {
			for (int h = 0; h < HIDDEN; h++) {
				double sum = hiddenWeights[h][0];
				for (int j = 0; j < input.length; j++) {
					sum += hiddenWeights[h][j + 1] * input[j];
				}
				hidden[h] = Math.tanh(sum);
			}
			double[] outputs = new double[outputWeights.length];
			for (int o = 0; o < outputs.length; o++) {
				outputs[o] = outputWeights[o][0];
				for (int h = 0; h < HIDDEN; h++) {
					outputs[o] += outputWeights[o][h + 1] * hidden[h];
				}
			}
			return outputs;
		}

		/** One gradient step, given the loss's gradient at the output units. */
		void backward(double[] input, double[] hidden, double[] delta) {
			for (int h = 0; h < HIDDEN; h++) {
				double back = 0;
				for (int o = 0; o < delta.length; o++) {
					back += delta[o] * outputWeights[o][h + 1];
				}
				back *= 1 - hidden[h] * hidden[h];
				hiddenWeights[h][0] -= RATE * back;
				for (int j = 0; j < input.length; j++) {
					hiddenWeights[h][j + 1] -= RATE * back * input[j];
				}
			}
			for (int o = 0; o < delta.length; o++) {
				outputWeights[o][0] -= RATE * delta[o];
				for (int h = 0; h < HIDDEN; h++) {
					outputWeights[o][h + 1] -= RATE * delta[o] * hidden[h];
				}
			}
		}

		@Override
		public double predict(Example example) throws OperatorException {
			double[] outputs = forward(scale(encode(example)), new double[HIDDEN]);
			return getLabel().isNominal() ? setConfidences(example, outputs) : outputs[0] * labelScale + labelMean;
		}
	}
}
