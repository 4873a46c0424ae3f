// Stand-in for the SolreVex Studio core: a performance criterion counted example by example over a scored example set; its value is the average of what the examples add.
package com.solrevex.operator.performance;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;

public abstract class MeasuredPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private double sum;
	private int count;

	public void startCounting(ExampleSet exampleSet, boolean useExampleWeights) throws OperatorException {
		sum = 0;
		count = 0;
	}

	public abstract void countExample(Example example);

	/** Adds one example's value. */
	protected void add(double value) {
		sum += value;
		count++;
	}

	@Override
	public double getAverage() {
		return count == 0 ? Double.NaN : sum / count;
	}

	/** Lower is better for the error measures. */
	@Override
	public double getFitness() {
		return -getAverage();
	}
}
