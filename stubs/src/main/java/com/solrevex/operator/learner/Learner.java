// Stand-in for the SolreVex Studio core: an operator that learns a model from an example set.
package com.solrevex.operator.learner;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceVector;

public interface Learner extends CapabilityProvider {

	Model learn(ExampleSet exampleSet) throws OperatorException;

	boolean shouldEstimatePerformance();

	PerformanceVector getEstimatedPerformance() throws OperatorException;

	boolean shouldCalculateWeights();

	AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException;

	String getName();
}
