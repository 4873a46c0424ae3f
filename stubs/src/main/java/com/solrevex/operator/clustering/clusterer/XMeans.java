// Stand-in for the SolreVex Studio core: x-means: k-means for each k from k_min to k_max, keeping the k of the best BIC (spherical Gaussians of one variance).
package com.solrevex.operator.clustering.clusterer;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class XMeans extends RMAbstractClusterer {

	public static final String PARAMETER_K_MIN = "k_min";
	public static final String PARAMETER_K_MAX = "k_max";

	public XMeans(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ClusterModel generateInternalClusterModel(ExampleSet exampleSet) throws OperatorException {
		int kMin = getParameterAsInt(PARAMETER_K_MIN);
		if (exampleSet.size() < kMin) {
			throw new UserError(this, 142, kMin);
		}
		CentroidClusterModel best = null;
		int[] bestAssignments = null;
		double bestBic = Double.NEGATIVE_INFINITY;
		int kMax = Math.max(kMin, Math.min(getParameterAsInt(PARAMETER_K_MAX), exampleSet.size()));
		for (int k = kMin; k <= kMax; k++) {
			int[] assignments = new int[exampleSet.size()];
			CentroidClusterModel model = KMeans.cluster(exampleSet, k, assignments,
					getParameterAsBoolean(PARAMETER_ADD_AS_LABEL), getParameterAsBoolean(PARAMETER_REMOVE_UNLABELED));
			double bic = bic(model, exampleSet, assignments, k);
			if (best == null || bic > bestBic) {
				best = model;
				bestAssignments = assignments;
				bestBic = bic;
			}
		}
		best.setClusterAssignments(bestAssignments, exampleSet);
		if (addsClusterAttribute()) {
			addClusterAssignments(exampleSet, bestAssignments);
		}
		return best;
	}

	/**
	 * The log-likelihood of the rows under k spherical Gaussians (cluster shares as their priors, one variance from the
	 * squared distances to the centroids) less half the number of parameters times log n.
	 */
	private static double bic(CentroidClusterModel model, ExampleSet exampleSet, int[] assignments, int k) {
		int n = exampleSet.size();
		int dimensions = model.getAttributeNames().size();
		double squares = 0;
		int[] sizes = new int[k];
		for (int i = 0; i < n; i++) {
			double distance = model.getDistance(exampleSet.getExample(i), assignments[i]);
			squares += distance * distance;
			sizes[assignments[i]]++;
		}
		double variance = Math.max(squares / (dimensions * Math.max(n - k, 1)), 1e-12);
		double likelihood = -n * dimensions / 2.0 * Math.log(2 * Math.PI * variance) - dimensions * (n - k) / 2.0;
		for (int size : sizes) {
			likelihood += size > 0 ? size * Math.log(size / (double) n) : 0;
		}
		int parameters = k - 1 + k * dimensions + 1;
		return likelihood - parameters / 2.0 * Math.log(n);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_K_MIN, "The least number of clusters.", 2, Integer.MAX_VALUE, 2));
		types.add(new ParameterTypeInt(PARAMETER_K_MAX, "The greatest number of clusters.", 2, Integer.MAX_VALUE, 20));
		return types;
	}
}
