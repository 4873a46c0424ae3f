/*
 * Fits an L1-regularised linear regression with Smile's LASSO for numerical labels only;
 * classification requests fail with a user error. The regularisation strength, stopping tolerance
 * and iteration cap are read from the parameters at training time and passed straight to the LASSO
 * constructor.
 */
package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attributes;
import com.solrevex.extension.operator.AbstractSmileLearner;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

import smile.classification.SoftClassifier;
import smile.regression.LASSO;
import smile.regression.Regression;

/**
 * <p>
 * The LassoRegression based on Smile.
 * </p>
 */
public class LassoRegressionOperator extends AbstractSmileLearner {

	/**
	 * Parameter keys read in createRegressionModel; their bounds and defaults are set in
	 * getParameterTypes.
	 */
	public static final String PARAMETER_LAMBDA = "lambda_(regularization)";
	public static final String PARAMETER_TOLERANCE = "tolerance";
	public static final String PARAMETER_MAX_NUMBER_ITERATIONS = "max_number_of_iterations";
	
	/**
	 * The constructor.
	 * 
	 * @param description
	 */
    public LassoRegressionOperator(OperatorDescription description) {
        super(description);
    }
	
	
	@Override
	protected Regression<double[]> createRegressionModel(double[][] regularAttributeData, double[] labelData, Attributes attributes) throws UndefinedParameterError{
		double lambda = getParameterAsDouble(PARAMETER_LAMBDA);
		double tolerance = getParameterAsDouble(PARAMETER_TOLERANCE);
		int maxIter = getParameterAsInt(PARAMETER_MAX_NUMBER_ITERATIONS);
		
		// Training happens inside the constructor call, so the returned object is already fitted.
		return new LASSO(regularAttributeData, labelData,lambda, tolerance, maxIter);
		
	}


	@Override
	protected SoftClassifier<double[]> createClassificationModel(double[][] regularAttributeData, int[] labelData,
			Attributes attributes) throws UserError {
		// Error 501 names this operator and reports that classification is not supported. No model
		// is built.
		throw new UserError(this, 501, getName(), "classification is");
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only numerical attributes and a numerical label are reported, so nominal labels are
		// refused by capability checks.
		return (capability == OperatorCapability.NUMERICAL_ATTRIBUTES || capability == OperatorCapability.NUMERICAL_LABEL);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = new ArrayList<ParameterType>();
		
		// Lower bounds of Double.MIN_NORMAL keep lambda and tolerance strictly positive. Defaults
		// are 10 and 1e-4, and at least one iteration is required.
		types.add(new ParameterTypeDouble(PARAMETER_LAMBDA, "The strength of the shrinkage/regularization.", Double.MIN_NORMAL, Double.MAX_VALUE, 10d, false));
		types.add(new ParameterTypeDouble(PARAMETER_TOLERANCE, "The tolerance for stopping iterations.", Double.MIN_NORMAL, Double.MAX_VALUE, 1e-4, false));
		types.add(new ParameterTypeInt(PARAMETER_MAX_NUMBER_ITERATIONS, "The maximum number of IPM (Newton) iterations.", 1, Integer.MAX_VALUE, 1000, false));
		
		// Base learner parameters follow this learner's own.
		types.addAll(super.getParameterTypes());
		return types;
	}
}
