package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObject;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Output rule for a clustering learner.
 *
 */
public class ClusterModelVisualizationOutputRule implements MDTransformationRule {

	/** The model input port. */
	private InputPort modelInput;

	/** The clustered data input port. */
	private InputPort clusteredDataInput;

	/** The output port to deliver. */
	private OutputPort outputPort;

	/**
	 * Instantiates a new cluster model visualization outputRule.
	 *
	 * @param modelInput
	 *            the model input
	 * @param clusteredDataInput
	 *            the clustered data input
	 * @param outputPort
	 *            the output port
	 */
	public ClusterModelVisualizationOutputRule(final InputPort modelInput, final InputPort clusteredDataInput,
			final OutputPort outputPort) {
		this.modelInput = modelInput;
		this.clusteredDataInput = clusteredDataInput;
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		// Metadata is produced only when both ports are connected with a centroid cluster model
		// and an example set. Because && short-circuits, getMetaData is only read after
		// isConnected succeeds.
		if (modelInput.isConnected() && modelInput.getMetaData() != null
				&& CentroidClusterModel.class.isAssignableFrom(modelInput.getMetaData().getObjectClass())
				&& clusteredDataInput != null && clusteredDataInput.isConnected()
				&& clusteredDataInput.getMetaData() != null
				&& ExampleSet.class.isAssignableFrom(clusteredDataInput.getMetaData().getObjectClass())) {
			MetaData outputMD = new MetaData(ClusterModelVisualizerIOObject.class);
			// Records this output port in the metadata history before delivery.
			outputMD.addToHistory(outputPort);
			outputPort.deliverMD(outputMD);
		} else {
			// If any condition fails, null is delivered instead of a partial description.
			outputPort.deliverMD(null);
		}
	}

	/**
	 * @return the outputPort
	 */
	public OutputPort getOutputPort() {
		return outputPort;
	}
}
