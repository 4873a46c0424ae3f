/*
 * Supplies a linear regression learner with default parameters for weight calculation. The example
 * set is ignored, and creation failures are left for WeightProvider.calculate to wrap as
 * OperatorException.
 */
package com.solrevex.extension.interpretation.utility.weightprovider;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.tools.OperatorService;

public class LinearRegressionWeightProvider extends WeightProvider {

	@Override
	public void initLearner(ExampleSet es) throws OperatorException, OperatorCreationException {
		learningOperator = (AbstractLearner) OperatorService.createOperator(LinearRegression.class);
	}

}
