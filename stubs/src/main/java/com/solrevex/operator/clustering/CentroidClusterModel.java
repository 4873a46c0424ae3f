// Stand-in for the SolreVex Studio core: a cluster model whose clusters have centroids; an example belongs to the nearest (Euclidean).
package com.solrevex.operator.clustering;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.math.similarity.numerical.EuclideanDistance;

public class CentroidClusterModel extends ClusterModel {

	private static final long serialVersionUID = 1L;

	private final List<String> attributeNames;
	private final List<Centroid> centroids = new ArrayList<>();
	private final EuclideanDistance distanceMeasure = new EuclideanDistance();

	public CentroidClusterModel(ExampleSet exampleSet, List<String> attributeNames, List<double[]> centroids,
			boolean addClusterAsLabel, boolean removeUnknown) {
		super(exampleSet, centroids.size(), addClusterAsLabel, removeUnknown);
		this.attributeNames = attributeNames;
		for (int i = 0; i < centroids.size(); i++) {
			this.centroids.add(new Centroid(centroids.get(i)));
			getClusters().add(new Cluster(i));
		}
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public Centroid getCentroid(int index) {
		return centroids.get(index);
	}

	public EuclideanDistance getDistanceMeasure() {
		return distanceMeasure;
	}

	/** The distance of the example's values of the model's attributes to the centroid. */
	public double getDistance(Example example, int cluster) {
		double sum = 0;
		double[] centre = centroids.get(cluster).getCentroid();
		for (int i = 0; i < attributeNames.size(); i++) {
			Attribute attribute = example.getAttributes().get(attributeNames.get(i));
			double diff = example.getValue(attribute) - centre[i];
			sum += diff * diff;
		}
		return Math.sqrt(sum);
	}

	@Override
	public int[] getClusterAssignments(ExampleSet exampleSet) {
		int[] assignments = new int[exampleSet.size()];
		int row = 0;
		for (Example example : exampleSet) {
			int best = 0;
			for (int cluster = 1; cluster < centroids.size(); cluster++) {
				if (getDistance(example, cluster) < getDistance(example, best)) {
					best = cluster;
				}
			}
			assignments[row++] = best;
		}
		return assignments;
	}
}
