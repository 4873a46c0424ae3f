// Stand-in for the SolreVex Studio core: discretizes numerical attributes into bins holding about the same number of examples.
package com.solrevex.operator.preprocessing.discretization;

import java.util.List;

import com.solrevex.operator.OperatorDescription;

public class FrequencyDiscretization extends RangeDiscretization {

	public FrequencyDiscretization(OperatorDescription description) {
		super(description);
	}

	@Override
	protected double upperLimit(List<Double> values, int bin, int bins) {
		int index = (int) Math.ceil(values.size() * bin / (double) bins) - 1;
		return values.get(Math.max(0, Math.min(values.size() - 1, index)));
	}
}
