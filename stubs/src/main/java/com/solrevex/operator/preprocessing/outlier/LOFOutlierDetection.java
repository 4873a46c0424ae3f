// Stand-in for the SolreVex Studio core: the local outlier factor of each example (neighbourhood of minimal_points_upper_bound), about 1 inside a cluster and larger for outliers.
package com.solrevex.operator.preprocessing.outlier;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

public class LOFOutlierDetection extends AbstractOutlierDetection {

	public static final String PARAMETER_MINIMAL_POINTS_UPPER_BOUND = "minimal_points_upper_bound";

	public LOFOutlierDetection(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getOutlierType() {
		return Ontology.REAL;
	}

	@Override
	protected void setOutliers(ExampleSet exampleSet, double[][] distances, Attribute outlier) throws OperatorException {
		int n = distances.length;
		int k = Math.min(getParameterAsInt(PARAMETER_MINIMAL_POINTS_UPPER_BOUND), Math.max(1, n - 1));
		double[] kDistances = new double[n];
		List<List<Integer>> neighbours = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			kDistances[i] = kDistance(distances, i, k);
			List<Integer> own = new ArrayList<>();
			for (int j = 0; j < n; j++) {
				if (j != i && distances[i][j] <= kDistances[i]) {
					own.add(j);
				}
			}
			neighbours.add(own);
		}
		double[] density = new double[n];
		for (int i = 0; i < n; i++) {
			double reach = 0;
			for (int j : neighbours.get(i)) {
				reach += Math.max(kDistances[j], distances[i][j]);
			}
			density[i] = neighbours.get(i).isEmpty() || reach == 0 ? Double.POSITIVE_INFINITY : neighbours.get(i).size() / reach;
		}
		for (int i = 0; i < n; i++) {
			double sum = 0;
			for (int j : neighbours.get(i)) {
				sum += density[j] / density[i];
			}
			double lof = neighbours.get(i).isEmpty() || Double.isInfinite(density[i]) ? 1 : sum / neighbours.get(i).size();
			exampleSet.getExample(i).setValue(outlier, lof);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_POINTS_UPPER_BOUND, "The size of the neighbourhood.", 1, Integer.MAX_VALUE, 10));
		return types;
	}
}
