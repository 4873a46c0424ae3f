// Stand-in for the SolreVex Studio core: the centre of a cluster, one value per attribute of its model.
package com.solrevex.operator.clustering;

import java.io.Serializable;

public class Centroid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double[] centroid;

	public Centroid(double[] centroid) {
		this.centroid = centroid;
	}

	public double[] getCentroid() {
		return centroid;
	}
}
