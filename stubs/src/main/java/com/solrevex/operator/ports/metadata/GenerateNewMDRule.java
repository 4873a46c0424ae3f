// Stand-in for the SolreVex Studio core: delivers fresh meta data of a fixed kind to an output.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final MetaData unmodifiedMetaData;

	public GenerateNewMDRule(OutputPort outputPort, Class<? extends IOObject> clazz) {
		this(outputPort, new MetaData(clazz));
	}

	public GenerateNewMDRule(OutputPort outputPort, MetaData unmodifiedMetaData) {
		this.outputPort = outputPort;
		this.unmodifiedMetaData = unmodifiedMetaData;
	}

	@Override
	public void transformMD() {
		outputPort.deliverMD(modifyMetaData(unmodifiedMetaData.clone()));
	}

	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}

	/** A copy of the meta data the rule starts from. */
	public MetaData getUnmodifiedMetaData() {
		return unmodifiedMetaData.clone();
	}

	public OutputPort getOutputPort() {
		return outputPort;
	}
}
