// Stand-in for the SolreVex Studio core: one named performance value of a performance vector.
package com.solrevex.operator.performance;

import java.io.Serializable;

public abstract class PerformanceCriterion implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getName();

	public abstract double getAverage();

	/** The average over the folds; here one value, the average. */
	public double getMakroAverage() {
		return getAverage();
	}

	/** The standard deviation over the folds; unknown (NaN) for a single value. */
	public double getMakroStandardDeviation() {
		return Double.NaN;
	}

	/** Higher is better: the average, negated for criteria that are minimised. */
	public double getFitness() {
		return getAverage();
	}

	/** Whether the value reads as a percentage. */
	public boolean formatPercent() {
		return false;
	}

	@Override
	public String toString() {
		return getName() + ": " + getAverage();
	}
}
