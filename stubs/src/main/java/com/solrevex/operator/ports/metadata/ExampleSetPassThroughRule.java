// Stand-in for the SolreVex Studio core: passes example set meta data through, with the given attribute set relation.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ExampleSetPassThroughRule extends PassThroughRule {

	private final SetRelation relation;

	public ExampleSetPassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation attributeSetRelation) {
		super(inputPort, outputPort, false);
		this.relation = attributeSetRelation;
	}

	@Override
	public MetaData modifyMetaData(MetaData metaData) {
		if (metaData instanceof ExampleSetMetaData) {
			ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
			emd.mergeSetRelation(relation);
			return modifyExampleSet(emd);
		}
		return metaData;
	}

	/** Further changes, for subclasses. */
	public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) {
		return metaData;
	}
}
