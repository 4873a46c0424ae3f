// Stand-in for the SolreVex Studio core: a performance value given as a number, minimized or maximized.
package com.solrevex.operator.performance;

public class EstimatedPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final double value;
	private final int exampleCount;
	private final boolean minimizing;

	public EstimatedPerformance(String name, double value, int numberOfExamples, boolean minimizing) {
		this.name = name;
		this.value = value;
		this.exampleCount = numberOfExamples;
		this.minimizing = minimizing;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getAverage() {
		return value;
	}

	/** The value to maximize: the value, negated if it is minimized. */
	public double getFitness() {
		return minimizing ? -value : value;
	}
}
