// Stand-in for the SolreVex Studio core: the generalized linear model: least squares for a numerical label, logistic regression (IRLS) for two classes; coefficients are its weights.
package com.solrevex.h2o.operator;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

public class GeneralizedLinearModelOperator extends AbstractLearner {

	public static final String PARAMETER_USE_REGULARIZATION = "use_regularization";
	private static final int ITERATIONS = 25;

	private double[] coefficients;
	private List<String> names;

	public GeneralizedLinearModelOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = LinearRegression.regulars(exampleSet);
		double[][] x = LinearRegression.design(exampleSet, attributes);
		double[] w = LinearRegression.rowWeights(exampleSet);
		Attribute label = exampleSet.getAttributes().getLabel();
		double[] y = new double[x.length];
		for (int i = 0; i < y.length; i++) {
			double value = exampleSet.getExample(i).getValue(label);
			y[i] = label.isNominal() ? (value == label.getMapping().getPositiveIndex() ? 1 : 0) : value;
		}
		if (!label.isNominal()) {
			coefficients = LinearRegression.weightedLeastSquares(x, y, w);
		} else {
			coefficients = new double[x[0].length];
			for (int iteration = 0; iteration < ITERATIONS; iteration++) {
				double[] z = new double[x.length];
				double[] v = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					double eta = 0;
					for (int j = 0; j < coefficients.length; j++) {
						eta += coefficients[j] * x[i][j];
					}
					double p = Math.min(1 - 1e-6, Math.max(1e-6, 1 / (1 + Math.exp(-eta))));
					v[i] = w[i] * p * (1 - p);
					z[i] = eta + (y[i] - p) / (p * (1 - p));
				}
				coefficients = LinearRegression.weightedLeastSquares(x, z, v);
			}
		}
		names = new ArrayList<>();
		attributes.forEach(a -> names.add(a.getName()));
		return new LinearRegression.LinearModel(exampleSet, coefficients, label.isNominal() ? "logit" : null);
	}

	@Override
	public boolean canCalculateWeights() {
		return true;
	}

	@Override
	public AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException {
		return LinearRegression.weights(names, coefficients);
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability == OperatorCapability.NUMERICAL_ATTRIBUTES || capability == OperatorCapability.BINOMINAL_ATTRIBUTES
				|| capability == OperatorCapability.NUMERICAL_LABEL || capability == OperatorCapability.BINOMINAL_LABEL
				|| capability == OperatorCapability.WEIGHTED_EXAMPLES;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_REGULARIZATION, "Whether the fit is penalised (the stand-in never penalises).", true));
		return types;
	}
}
