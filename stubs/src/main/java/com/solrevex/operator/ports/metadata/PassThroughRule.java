// Stand-in for the SolreVex Studio core: hands the input's meta data (a copy) to an output.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class PassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final boolean optional;

	public PassThroughRule(InputPort inputPort, OutputPort outputPort, boolean mandatory) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.optional = !mandatory;
	}

	@Override
	public void transformMD() {
		MetaData modified = inputPort.getMetaData();
		if (modified == null) {
			if (!optional) {
				outputPort.deliverMD(null);
			}
			return;
		}
		outputPort.deliverMD(modifyMetaData(modified.clone()));
	}

	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	public OutputPort getOutputPort() {
		return outputPort;
	}
}
