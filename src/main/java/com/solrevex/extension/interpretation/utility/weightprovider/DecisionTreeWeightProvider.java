/*
 * Supplies a parallel decision tree learner for weight calculation. When the label is numerical,
 * it switches the split criterion to least squares so regression targets can be fitted, and other
 * labels keep the learner's default criterion.
 */
package com.solrevex.extension.interpretation.utility.weightprovider;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.concurrency.operator.learner.tree.ParallelDecisionTreeLearner;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.tools.OperatorService;

public class DecisionTreeWeightProvider extends WeightProvider {

	@Override
	public void initLearner(ExampleSet es) throws OperatorException {
		try {
			learningOperator = (AbstractLearner) OperatorService.createOperator(ParallelDecisionTreeLearner.class);
		} catch (OperatorCreationException e) {
			// Creation failures are rethrown as OperatorException, and the original cause is kept.
			throw new OperatorException("Cannot create decision tree operator: " + e.getMessage(), e);
		}
		if (es.getAttributes().getLabel().isNumerical()) {
			learningOperator.setParameter("criterion", "least_square");
		}
	}

}
