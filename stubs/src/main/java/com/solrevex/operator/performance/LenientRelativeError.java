// Stand-in for the SolreVex Studio core: the mean of |label - prediction| over the larger of |label| and |prediction|.
package com.solrevex.operator.performance;

import com.solrevex.example.Example;

public class LenientRelativeError extends MeasuredPerformance {

	private static final long serialVersionUID = 1L;

	@Override
	public void countExample(Example example) {
		double label = example.getLabel();
		double prediction = example.getPredictedLabel();
		double scale = Math.max(Math.abs(label), Math.abs(prediction));
		add(scale == 0 ? 0 : Math.abs(label - prediction) / scale);
	}

	@Override
	public String getName() {
		return "relative_error_lenient";
	}

	@Override
	public boolean formatPercent() {
		return true;
	}
}
