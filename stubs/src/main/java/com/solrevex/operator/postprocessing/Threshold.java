// Stand-in for the SolreVex Studio core: a confidence threshold between a zero and a one class.
package com.solrevex.operator.postprocessing;

import com.solrevex.operator.ResultObjectAdapter;

public class Threshold extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final double threshold;
	private final String zeroClass;
	private final String oneClass;

	public Threshold(double threshold, String zeroClass, String oneClass) {
		this.threshold = threshold;
		this.zeroClass = zeroClass;
		this.oneClass = oneClass;
	}

	public double getThreshold() {
		return threshold;
	}

	public String getZeroClass() {
		return zeroClass;
	}

	public String getOneClass() {
		return oneClass;
	}

	@Override
	public String toString() {
		return "Threshold: " + threshold + " (" + zeroClass + " --> 0, " + oneClass + " --> 1)";
	}
}
