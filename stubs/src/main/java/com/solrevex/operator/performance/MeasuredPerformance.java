// Stand-in for the SolreVex Studio core: a performance criterion counted example by example over a scored example set.
package com.solrevex.operator.performance;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;

public abstract class MeasuredPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	public abstract void startCounting(ExampleSet exampleSet, boolean useExampleWeights) throws OperatorException;

	public abstract void countExample(Example example);
}
