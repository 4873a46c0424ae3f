// Stand-in for the SolreVex Studio core: the points of one ROC curve (false and true positive rates).
package com.solrevex.tools.math;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ROCData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<double[]> points = new ArrayList<>();

	public void addPoint(double falsePositiveRate, double truePositiveRate) {
		points.add(new double[] { falsePositiveRate, truePositiveRate });
	}

	public List<double[]> getPoints() {
		return points;
	}
}
