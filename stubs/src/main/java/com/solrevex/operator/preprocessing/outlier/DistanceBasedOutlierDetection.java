// Stand-in for the SolreVex Studio core: marks the number_of_outliers examples farthest from their number_of_neighbors-th nearest neighbour as outliers (true), the others false.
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

public class DistanceBasedOutlierDetection extends AbstractOutlierDetection {

	public static final String PARAMETER_NUMBER_OF_NEIGHBORS = "number_of_neighbors";
	public static final String PARAMETER_NUMBER_OF_OUTLIERS = "number_of_outliers";

	public DistanceBasedOutlierDetection(OperatorDescription description) {
		super(description);
	}

	@Override
	protected int getOutlierType() {
		return Ontology.BINOMINAL;
	}

	@Override
	protected void setOutliers(ExampleSet exampleSet, double[][] distances, Attribute outlier) throws OperatorException {
		int k = getParameterAsInt(PARAMETER_NUMBER_OF_NEIGHBORS);
		int outliers = getParameterAsInt(PARAMETER_NUMBER_OF_OUTLIERS);
		List<Integer> order = new ArrayList<>();
		double[] kDistances = new double[distances.length];
		for (int i = 0; i < distances.length; i++) {
			kDistances[i] = kDistance(distances, i, k);
			order.add(i);
		}
		order.sort((a, b) -> Double.compare(kDistances[b], kDistances[a]));
		outlier.getMapping().mapString("false");
		outlier.getMapping().mapString("true");
		for (int rank = 0; rank < order.size(); rank++) {
			exampleSet.getExample(order.get(rank)).setValue(outlier, rank < outliers ? "true" : "false");
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_NEIGHBORS, "The neighbour whose distance counts.", 1, Integer.MAX_VALUE, 10));
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_OUTLIERS, "The number of outliers.", 1, Integer.MAX_VALUE, 10));
		return types;
	}
}
