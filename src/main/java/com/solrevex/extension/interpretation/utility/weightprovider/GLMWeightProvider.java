/*
 * Supplies a generalized linear model learner for weight calculation, with regularization turned
 * off. The example set is not consulted, so the same setup applies to numerical and nominal
 * labels.
 */
package com.solrevex.extension.interpretation.utility.weightprovider;

import com.solrevex.example.ExampleSet;
import com.solrevex.h2o.operator.GeneralizedLinearModelOperator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.tools.OperatorService;

public class GLMWeightProvider extends WeightProvider {

	@Override
	public void initLearner(ExampleSet es) throws OperatorException, OperatorCreationException {
		// If creation fails, the exception propagates for WeightProvider.calculate to wrap.
		learningOperator = (AbstractLearner) OperatorService.createOperator(GeneralizedLinearModelOperator.class);
		learningOperator.setParameter("use_regularization", "false");
		learningOperator.getParameterTypes();
	}

}
