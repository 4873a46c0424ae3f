// Stand-in for the SolreVex Studio core: the area under the ROC curve, with the curves it was averaged over.
package com.solrevex.operator.performance;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.tools.math.ROCData;

public class AreaUnderCurve extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private final List<ROCData> rocData = new ArrayList<>();

	public void addRocData(ROCData data) {
		rocData.add(data);
	}

	public List<ROCData> getRocData() {
		return rocData;
	}

	@Override
	public String getName() {
		return "AUC";
	}

	/** The mean area under the curves by the trapezoid rule. */
	@Override
	public double getAverage() {
		if (rocData.isEmpty()) {
			return Double.NaN;
		}
		double sum = 0;
		for (ROCData data : rocData) {
			List<double[]> points = data.getPoints();
			for (int i = 1; i < points.size(); i++) {
				sum += (points.get(i)[0] - points.get(i - 1)[0]) * (points.get(i)[1] + points.get(i - 1)[1]) / 2;
			}
		}
		return sum / rocData.size();
	}
}
