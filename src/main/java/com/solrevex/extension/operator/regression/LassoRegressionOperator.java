/*
 * Fits a LASSO linear regression with the Smile library to an example set and wraps the fitted
 * model for later use. learn reads three parameters declared in getParameterTypes, converts the
 * example set into a feature matrix and a label vector, fits the LASSO, and returns a
 * LassoRegressionModel built from the example set and the fitted model. Smile thread settings are
 * applied before fitting and cleared afterwards. supportsCapability admits only numerical
 * attributes and a numerical label.
 */
package com.solrevex.extension.operator.regression;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.operator.learner.LassoRegressionModel;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.apache.commons.math3.util.Pair;

import smile.regression.LASSO;

public class LassoRegressionOperator extends AbstractLearner {

    /**
     * These keys are used both to declare the parameters and to read them in learn, so each
     * declaration and its lookup must use the same constant.
     */
    public static final String PARAMETER_LAMBDA = "lambda_(regularization)";
    public static final String PARAMETER_TOLERANCE = "tolerance";
    public static final String PARAMETER_MAX_NUMBER_ITERATIONS = "max_number_of_iterations";

    public LassoRegressionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public Model learn(ExampleSet exampleSet) throws OperatorException {
        // Thread settings are applied before the data conversion and fit, and cleared only once
        // the LASSO constructor has returned.
        SmileHelper.handleSmileThreads(this, false);
        Attributes attributes = exampleSet.getAttributes();
        Attribute labelAttribute = attributes.getLabel();

        double lambda = getParameterAsDouble(LassoRegressionOperator.PARAMETER_LAMBDA);
        double tolerance = getParameterAsDouble(LassoRegressionOperator.PARAMETER_TOLERANCE);
        int maxIter = getParameterAsInt(LassoRegressionOperator.PARAMETER_MAX_NUMBER_ITERATIONS);

        Pair<double[][], double[]> data = SmileHelper.exampleSetToDataAndLabelArray(exampleSet, attributes, labelAttribute);
        double[][] regularAttributeData = data.getFirst();
        double[] labelData = data.getSecond();
        // The constructor runs the fit itself, so the returned object already holds the trained
        // coefficients.
        LASSO lasso = new LASSO(regularAttributeData, labelData, lambda, tolerance, maxIter);
        SmileHelper.clearSmileThreads();

        return new LassoRegressionModel(exampleSet, lasso);
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        // Any other capability, such as nominal attributes or a nominal label, yields false.
        if (capability.equals(OperatorCapability.NUMERICAL_ATTRIBUTES)) {
            return true;
        } else if (capability.equals(OperatorCapability.NUMERICAL_LABEL)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The lower bound of Double.MIN_NORMAL keeps lambda strictly positive, so zero
        // regularization cannot be set.
        types.add(new ParameterTypeDouble(LassoRegressionOperator.PARAMETER_LAMBDA, "The strength of the shrinkage/regularization.", Double.MIN_NORMAL, Double.MAX_VALUE, 10, false));
        types.add(new ParameterTypeDouble(LassoRegressionOperator.PARAMETER_TOLERANCE, "The tolerance for stopping iterations.", Double.MIN_NORMAL, Double.MAX_VALUE, 1E-4, false));
        // At least one iteration is required, and the default is 1000.
        types.add(new ParameterTypeInt(LassoRegressionOperator.PARAMETER_MAX_NUMBER_ITERATIONS, "The maximum number of IPM (Newton) iterations.", 1, Integer.MAX_VALUE, 1000, false));
        return types;
    }
}
