// Stand-in for the SolreVex Studio core: a flat cluster model: its clusters and how examples are assigned to them.
package com.solrevex.operator.clustering;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class ClusterModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private final List<Cluster> clusters;
	private final boolean addClusterAsLabel;
	private final boolean removeUnknown;

	public ClusterModel(ExampleSet exampleSet, int k, boolean addClusterAsLabel, boolean removeUnknown) {
		super(exampleSet);
		this.clusters = new ArrayList<>(k);
		this.addClusterAsLabel = addClusterAsLabel;
		this.removeUnknown = removeUnknown;
	}

	/** The model's own list of clusters. */
	public List<Cluster> getClusters() {
		return clusters;
	}

	public Cluster getCluster(int index) {
		return clusters.get(index);
	}

	public int getNumberOfClusters() {
		return clusters.size();
	}

	/** The cluster index of every example; subclasses compute them. */
	public int[] getClusterAssignments(ExampleSet exampleSet) {
		throw new UnsupportedOperationException("This cluster model cannot assign examples.");
	}

	/** Adds each example's id to the cluster it is assigned to. */
	public void setClusterAssignments(int[] clusterIds, ExampleSet exampleSet) {
		Attribute id = exampleSet.getAttributes().getId();
		int i = 0;
		for (Example example : exampleSet) {
			getCluster(clusterIds[i]).assignExample(id == null ? i : example.getValue(id));
			i++;
		}
	}

	/** Adds a nominal cluster attribute (role cluster, or label) holding cluster_i for each example. */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		int[] assignments = getClusterAssignments(exampleSet);
		Attribute cluster = AttributeFactory.createAttribute("cluster", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(cluster);
		exampleSet.getAttributes().setSpecialAttribute(cluster, addClusterAsLabel ? "label" : "cluster");
		int i = 0;
		for (Example example : exampleSet) {
			example.setValue(cluster, "cluster_" + assignments[i++]);
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Cluster Model\n");
		for (Cluster cluster : clusters) {
			text.append(cluster).append('\n');
		}
		return text.append("Total number of items: ")
				.append(clusters.stream().mapToInt(Cluster::getNumberOfExamples).sum()).toString();
	}
}
