/*
 * Contract for computing one individual's error, plus a clean-up hook over a whole population.
 */
package com.solrevex.extension.modelsimulator.operator.feature_engineering.optimization;

import com.solrevex.operator.OperatorException;

public interface ErrorCalculator {

	void calculateError(final Individual child) throws OperatorException;

	void cleanUp(final Population pop);

}
