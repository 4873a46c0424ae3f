/*
 * Bundles a centroid cluster model, the example set it clustered and per-cluster lists of
 * attribute differences as one result object. The model and the example set are written to and
 * read from JSON by their dedicated serializers; the differences list is handled by the default
 * mapping. The renderers read the model and the data through the getters.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.repository.HostModelJson;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.storage.hdf5.ExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.ExampleSetJsonSerializer;

/**
 * A centroid cluster model with the data it clustered and, per cluster, how far each attribute's centroid value lies
 * from the attribute's mean (largest first), which the cluster views show.
 */
public class ClusterModelVisualizerIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = 1L;

	@JsonSerialize(using = HostModelJson.Serializer.class)
	@JsonDeserialize(using = HostModelJson.Deserializer.class)
	private CentroidClusterModel model;
	@JsonSerialize(using = ExampleSetJsonSerializer.class)
	@JsonDeserialize(using = ExampleSetJsonDeserializer.class)
	private ExampleSet clusteredData;
	/**
	 * Outer index is the cluster number, inner list holds that cluster's differences in the order
	 * the operator sorted them.
	 */
	private List<List<ClusterAttributeDifference>> clusterAttributeDifferences;

	/**
	 * No-arg constructor for JSON deserialization.
	 */
	private ClusterModelVisualizerIOObject() {
	}

	/**
	 * The three values are stored as given, without copying.
	 */
	ClusterModelVisualizerIOObject(CentroidClusterModel model, ExampleSet clusteredData,
			List<List<ClusterAttributeDifference>> clusterAttributeDifferences) {
		this.model = model;
		this.clusteredData = clusteredData;
		this.clusterAttributeDifferences = clusterAttributeDifferences;
	}

	public CentroidClusterModel getModel() {
		return model;
	}

	public ExampleSet getClusteredData() {
		return clusteredData;
	}

	public List<List<ClusterAttributeDifference>> getClusterAttributeDifferences() {
		return clusterAttributeDifferences;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Cluster model visualization of " + model.getNumberOfClusters() + " clusters");
		for (int i = 0; i < clusterAttributeDifferences.size(); i++) {
			// Each cluster's line is labelled cluster_ followed by its list index and shows the
			// list's own string form.
			text.append("\ncluster_").append(i).append(": ").append(clusterAttributeDifferences.get(i));
		}
		return text.toString();
	}
}
