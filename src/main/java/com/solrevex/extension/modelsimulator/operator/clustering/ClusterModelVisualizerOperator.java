/*
 * Combines a centroid cluster model and its clustered data into one
 * ClusterModelVisualizerIOObject. doWork refuses data without a cluster attribute and recomputes
 * the attribute statistics. For each cluster it then builds one ClusterAttributeDifference per
 * model attribute found in the data, from the attribute's average, minimum and maximum and the
 * centroid value, sorted in the type's natural order. The constructor registers a precondition on
 * the data port and an output rule, both used when meta data is checked before execution.
 */
package com.solrevex.extension.modelsimulator.operator.clustering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.extension.modelsimulator.operator.meta.ClusterModelVisualizationOutputRule;
import com.solrevex.extension.modelsimulator.operator.meta.ClusteredDataPrecondition;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;


/**
 * Delivers a centroid cluster model with its clustered data for the cluster views, and per cluster the attributes
 * ordered by how far the centroid lies from the attribute's mean (on the attribute's range).
 */
public class ClusterModelVisualizerOperator extends Operator {

	public static final String MODEL_INPUT_PORT_NAME = "model";
	public static final String CLUSTERED_DATA_INPUT_PORT_NAME = "clustered data";
	public static final String VISUALIZER_OUTPUT_PORT_NAME = "visualizer output";

	/**
	 * Accepts only CentroidClusterModel input, so other cluster models are rejected at the port.
	 */
	private final InputPort modelInputPort = getInputPorts().createPort(MODEL_INPUT_PORT_NAME, CentroidClusterModel.class);
	private final InputPort clusteredDataInputPort = getInputPorts().createPort(CLUSTERED_DATA_INPUT_PORT_NAME);
	private final OutputPort visualizerOutputPort = getOutputPorts().createPort(VISUALIZER_OUTPUT_PORT_NAME);

	public ClusterModelVisualizerOperator(OperatorDescription description) {
		super(description);
		clusteredDataInputPort.addPrecondition(new ClusteredDataPrecondition(clusteredDataInputPort));
		getTransformer().addRule(new ClusterModelVisualizationOutputRule(modelInputPort, clusteredDataInputPort,
				visualizerOutputPort));
	}

	@Override
	public void doWork() throws OperatorException {
		CentroidClusterModel model = modelInputPort.getData(CentroidClusterModel.class);
		ExampleSet clusteredData = clusteredDataInputPort.getData(ExampleSet.class);
		if (clusteredData.getAttributes().getCluster() == null) {
			// Error 113 names "cluster" as the missing special attribute.
			throw new UserError(this, 113, "cluster");
		}
		// Recomputed so the average, minimum and maximum read below describe the data as it
		// arrives now.
		clusteredData.recalculateAllAttributeStatistics();
		List<List<ClusterAttributeDifference>> differences = new ArrayList<>();
		for (int cluster = 0; cluster < model.getNumberOfClusters(); cluster++) {
			double[] centroid = model.getCentroid(cluster).getCentroid();
			List<ClusterAttributeDifference> clusterDifferences = new ArrayList<>();
			// Index i ties each attribute name to position i of the centroid array; names absent
			// from the data are skipped, so a cluster's list can be shorter than the attribute
			// list.
			for (int i = 0; i < model.getAttributeNames().size(); i++) {
				Attribute attribute = clusteredData.getAttributes().get(model.getAttributeNames().get(i));
				if (attribute != null) {
					clusterDifferences.add(new ClusterAttributeDifference(attribute.getName(),
							clusteredData.getStatistics(attribute, Statistics.AVERAGE),
							clusteredData.getStatistics(attribute, Statistics.MINIMUM),
							clusteredData.getStatistics(attribute, Statistics.MAXIMUM), centroid[i]));
				}
			}
			// Ordering comes from ClusterAttributeDifference's compareTo.
			Collections.sort(clusterDifferences);
			differences.add(clusterDifferences);
		}
		visualizerOutputPort.deliver(new ClusterModelVisualizerIOObject(model, clusteredData, differences));
	}
}
