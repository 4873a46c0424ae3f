// Stand-in for the SolreVex Studio core: the mean of |label - prediction| over the larger of |label| and |prediction|.
package com.solrevex.operator.performance;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class LenientRelativeError extends MeasuredPerformance {

	private static final long serialVersionUID = 1L;

	private double sum;
	private int count;

	@Override
	public void startCounting(ExampleSet exampleSet, boolean useExampleWeights) {
		sum = 0;
		count = 0;
	}

	@Override
	public void countExample(Example example) {
		double label = example.getLabel();
		double prediction = example.getPredictedLabel();
		double scale = Math.max(Math.abs(label), Math.abs(prediction));
		sum += scale == 0 ? 0 : Math.abs(label - prediction) / scale;
		count++;
	}

	@Override
	public String getName() {
		return "relative_error_lenient";
	}

	@Override
	public double getAverage() {
		return count == 0 ? Double.NaN : sum / count;
	}

	@Override
	public boolean formatPercent() {
		return true;
	}

	@Override
	public double getFitness() {
		return -getAverage();
	}
}
