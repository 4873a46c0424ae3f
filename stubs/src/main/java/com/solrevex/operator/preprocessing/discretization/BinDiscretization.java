// Stand-in for the SolreVex Studio core: discretizes numerical attributes into equal-width bins between the attribute's minimum and maximum.
package com.solrevex.operator.preprocessing.discretization;

import java.util.List;

import com.solrevex.operator.OperatorDescription;

public class BinDiscretization extends RangeDiscretization {

	public BinDiscretization(OperatorDescription description) {
		super(description);
	}

	@Override
	protected double upperLimit(List<Double> values, int bin, int bins) {
		double min = values.get(0);
		double max = values.get(values.size() - 1);
		return min + (max - min) * bin / bins;
	}
}
