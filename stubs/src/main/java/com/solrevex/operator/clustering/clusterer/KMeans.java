// Stand-in for the SolreVex Studio core: k-means on the numerical regular attributes (first k rows as seeds, Lloyd's iterations).
package com.solrevex.operator.clustering.clusterer;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class KMeans extends RMAbstractClusterer {

	public static final String PARAMETER_K = "k";
	private static final int MAX_RUNS = 100;

	public KMeans(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ClusterModel generateInternalClusterModel(ExampleSet exampleSet) throws OperatorException {
		int k = getParameterAsInt(PARAMETER_K);
		if (exampleSet.size() < k) {
			throw new UserError(this, 142, k);
		}
		int[] assignments = new int[exampleSet.size()];
		CentroidClusterModel model = cluster(exampleSet, k, assignments, getParameterAsBoolean(PARAMETER_ADD_AS_LABEL),
				getParameterAsBoolean(PARAMETER_REMOVE_UNLABELED));
		model.setClusterAssignments(assignments, exampleSet);
		if (addsClusterAttribute()) {
			addClusterAssignments(exampleSet, assignments);
		}
		return model;
	}

	/** The k clusters of the numerical attributes' values, found from the first k rows; fills each row's cluster in. */
	static CentroidClusterModel cluster(ExampleSet exampleSet, int k, int[] assignments, boolean addAsLabel,
			boolean removeUnlabeled) {
		List<Attribute> attributes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.isNumerical()) {
				attributes.add(attribute);
				names.add(attribute.getName());
			}
		}
		double[][] values = new double[exampleSet.size()][attributes.size()];
		int row = 0;
		for (Example example : exampleSet) {
			for (int a = 0; a < attributes.size(); a++) {
				values[row][a] = example.getValue(attributes.get(a));
			}
			row++;
		}
		double[][] centroids = new double[k][];
		for (int c = 0; c < k; c++) {
			centroids[c] = values[c].clone();
		}
		for (int run = 0; run < MAX_RUNS; run++) {
			boolean changed = false;
			for (int r = 0; r < values.length; r++) {
				int best = 0;
				for (int c = 1; c < k; c++) {
					if (distance(values[r], centroids[c]) < distance(values[r], centroids[best])) {
						best = c;
					}
				}
				changed |= run == 0 || assignments[r] != best;
				assignments[r] = best;
			}
			for (int c = 0; c < k; c++) {
				double[] sum = new double[attributes.size()];
				int count = 0;
				for (int r = 0; r < values.length; r++) {
					if (assignments[r] == c) {
						for (int a = 0; a < sum.length; a++) {
							sum[a] += values[r][a];
						}
						count++;
					}
				}
				for (int a = 0; a < sum.length && count > 0; a++) {
					centroids[c][a] = sum[a] / count;
				}
			}
			if (!changed) {
				break;
			}
		}
		List<double[]> centres = new ArrayList<>();
		for (double[] centroid : centroids) {
			centres.add(centroid);
		}
		return new CentroidClusterModel(exampleSet, names, centres, addAsLabel, removeUnlabeled);
	}

	private static double distance(double[] first, double[] second) {
		double sum = 0;
		for (int i = 0; i < first.length; i++) {
			sum += (first[i] - second[i]) * (first[i] - second[i]);
		}
		return sum;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_K, "The number of clusters.", 2, Integer.MAX_VALUE, 5));
		return types;
	}
}
