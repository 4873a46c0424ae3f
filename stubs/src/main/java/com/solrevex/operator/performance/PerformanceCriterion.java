// Stand-in for the SolreVex Studio core: one named performance value of a performance vector.
package com.solrevex.operator.performance;

import java.io.Serializable;

public abstract class PerformanceCriterion implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract String getName();

	public abstract double getAverage();

	@Override
	public String toString() {
		return getName() + ": " + getAverage();
	}
}
