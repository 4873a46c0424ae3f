// Stand-in for the SolreVex Studio core: an aggregator of numbers: it collects the values it is given (a missing value, NaN, is skipped when
// missing values are ignored, else it makes the result missing) and computes its aggregate from them.
package com.solrevex.operator.preprocessing.transformation.aggregation;

import java.util.ArrayList;
import java.util.List;

public abstract class NumericalAggregator {

	private final List<Double> values = new ArrayList<>();
	private boolean ignoreMissing;
	private boolean missing;

	public void setIgnoreMissing(boolean ignoreMissing) {
		this.ignoreMissing = ignoreMissing;
	}

	public void countDirectly(double value) {
		if (Double.isNaN(value)) {
			missing |= !ignoreMissing;
		} else {
			values.add(value);
		}
	}

	public double getAggregationValue() {
		if (missing) {
			return Double.NaN;
		}
		double[] array = values.stream().mapToDouble(Double::doubleValue).toArray();
		return array.length == 0 && !(this instanceof NumericalCountAggregator) ? Double.NaN : aggregate(array);
	}

	/** The aggregate of the values (none missing; at least one, except for the count). */
	protected abstract double aggregate(double[] values);
}
