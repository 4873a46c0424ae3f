// Stand-in for the SolreVex Studio core: delivers fresh (empty) example set meta data to an output.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

public class GenerateNewExampleSetMDRule extends GenerateNewMDRule {

	public GenerateNewExampleSetMDRule(OutputPort outputPort) {
		super(outputPort, new ExampleSetMetaData());
	}

	@Override
	public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
		return modifyMetaData((ExampleSetMetaData) unmodifiedMetaData);
	}

	public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}
}
