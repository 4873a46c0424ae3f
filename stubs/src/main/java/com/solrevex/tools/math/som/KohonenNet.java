// Stand-in for the SolreVex Studio core: a self-organizing map (Kohonen net) on a grid, trained on its data container.
package com.solrevex.tools.math.som;

import java.io.Serializable;
import java.util.Random;

public class KohonenNet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final transient RandomDataContainer data;
	private transient RitterAdaptation adaptation = new RitterAdaptation();
	private int[] dimensions;
	private double[][] nodes;
	private int trainingRounds = 30;

	public KohonenNet(RandomDataContainer data) {
		this.data = data;
	}

	public void setAdaptationFunction(RitterAdaptation adaptation) {
		this.adaptation = adaptation;
	}

	public void setTrainingRounds(int trainingRounds) {
		this.trainingRounds = trainingRounds;
	}

	/** Sets up the grid of nodes (the sizes per dimension) with random weights of the data's dimension. */
	public void init(int dataDimension, int[] dimensions, boolean hexagonal) {
		this.dimensions = dimensions;
		int count = 1;
		for (int size : dimensions) {
			count *= size;
		}
		Random random = new Random(2001);
		nodes = new double[count][dataDimension];
		for (double[] node : nodes) {
			for (int i = 0; i < dataDimension; i++) {
				node[i] = random.nextDouble();
			}
		}
	}

	/** Each round presents every point once (in random order) and moves the winner's neighbourhood towards it. */
	public void train() {
		for (int round = 0; round < trainingRounds; round++) {
			for (int n = 0; n < data.countData(); n++) {
				double[] point = data.getNext();
				int[] winner = getCoordinates(point);
				for (int node = 0; node < nodes.length; node++) {
					nodes[node] = adaptation.adapt(point, nodes[node], gridDistance(winner, coordinates(node)), round, trainingRounds);
				}
			}
		}
	}

	/** The grid coordinates of the node nearest to the point (missing values left out). */
	public int[] getCoordinates(double[] point) {
		int best = 0;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (int node = 0; node < nodes.length; node++) {
			double distance = 0;
			for (int i = 0; i < point.length; i++) {
				if (!Double.isNaN(point[i])) {
					distance += (point[i] - nodes[node][i]) * (point[i] - nodes[node][i]);
				}
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = node;
			}
		}
		return coordinates(best);
	}

	public int[] getDimensions() {
		return dimensions;
	}

	private int[] coordinates(int node) {
		int[] coordinates = new int[dimensions.length];
		for (int d = dimensions.length - 1; d >= 0; d--) {
			coordinates[d] = node % dimensions[d];
			node /= dimensions[d];
		}
		return coordinates;
	}

	private static double gridDistance(int[] a, int[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return Math.sqrt(sum);
	}
}
