// Stand-in for the SolreVex Studio core: distance measures of a centroid clustering on its clustered data.
package com.solrevex.operator.validation.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.CentroidClusterModel;

public final class CentroidBasedEvaluator {

	private CentroidBasedEvaluator() {
	}

	/** The cluster index of the example's cluster attribute (cluster_i). */
	private static int clusterOf(Example example, Attribute cluster) {
		return Integer.parseInt(example.getNominalValue(cluster).substring("cluster_".length()));
	}

	/** Per cluster the average distance of its examples to its centroid, then the average over all examples. */
	public static double[] getAverageWithinDistance(CentroidClusterModel model, ExampleSet data) throws OperatorException {
		int k = model.getNumberOfClusters();
		double[] sums = new double[k + 1];
		int[] counts = new int[k + 1];
		Attribute cluster = data.getAttributes().getCluster();
		for (Example example : data) {
			int index = clusterOf(example, cluster);
			double distance = model.getDistance(example, index);
			sums[index] += distance;
			counts[index]++;
			sums[k] += distance;
			counts[k]++;
		}
		for (int i = 0; i <= k; i++) {
			sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
		}
		return sums;
	}

	/** The Davies-Bouldin index: the mean over clusters of the largest (s_i + s_j) / d(c_i, c_j). */
	public static double getDaviesBouldin(CentroidClusterModel model, ExampleSet data) throws OperatorException {
		double[] within = getAverageWithinDistance(model, data);
		int k = model.getNumberOfClusters();
		double sum = 0;
		for (int i = 0; i < k; i++) {
			double worst = 0;
			for (int j = 0; j < k; j++) {
				if (i != j) {
					double[] a = model.getCentroid(i).getCentroid();
					double[] b = model.getCentroid(j).getCentroid();
					double d = 0;
					for (int n = 0; n < a.length; n++) {
						d += (a[n] - b[n]) * (a[n] - b[n]);
					}
					worst = Math.max(worst, (within[i] + within[j]) / Math.sqrt(d));
				}
			}
			sum += worst;
		}
		return sum / k;
	}
}
