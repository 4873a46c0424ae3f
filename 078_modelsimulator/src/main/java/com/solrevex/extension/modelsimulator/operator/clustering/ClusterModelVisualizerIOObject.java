package com.solrevex.extension.modelsimulator.operator.clustering;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.clustering.ClusterModel;

/**
 * A cluster model with the data it clustered, which the cluster views show.
 */
public class ClusterModelVisualizerIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final ClusterModel model;
	private final ExampleSet clusteredData;

	public ClusterModelVisualizerIOObject(ClusterModel model, ExampleSet clusteredData) {
		this.model = model;
		this.clusteredData = clusteredData;
	}

	public ClusterModel getModel() {
		return model;
	}

	public ExampleSet getClusteredData() {
		return clusteredData;
	}
}
