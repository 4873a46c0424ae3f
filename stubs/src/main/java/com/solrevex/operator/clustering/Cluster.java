// Stand-in for the SolreVex Studio core: one cluster of a cluster model, with the ids of its examples.
package com.solrevex.operator.clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Cluster implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int clusterId;
	private final List<Object> exampleIds = new ArrayList<>();

	public Cluster(int clusterId) {
		this.clusterId = clusterId;
	}

	public String getClusterName() {
		return "cluster_" + clusterId;
	}

	public void assignExample(Object exampleId) {
		exampleIds.add(exampleId);
	}

	public int getNumberOfExamples() {
		return exampleIds.size();
	}

	@Override
	public String toString() {
		return getClusterName() + ": " + getNumberOfExamples() + " items";
	}
}
