// Stand-in for the SolreVex Studio core: requires meta data of a given class at an input port.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

public class SimplePrecondition extends AbstractPrecondition {

	private final MetaData requiredMetaData;

	private final boolean mandatory;

	public SimplePrecondition(InputPort inputPort, MetaData requiredMetaData) {
		this(inputPort, requiredMetaData, true);
	}

	public SimplePrecondition(InputPort inputPort, MetaData requiredMetaData, boolean mandatory) {
		super(inputPort);
		this.requiredMetaData = requiredMetaData;
		this.mandatory = mandatory;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (isMandatory() && requiredMetaData != null) {
				createError("input_missing", getInputPort().getSpec());
			}
		} else if (requiredMetaData != null && !metaData.isCompatible(requiredMetaData)) {
			createError("expected", requiredMetaData.getObjectClass().getSimpleName(), metaData.getObjectClass().getSimpleName());
		} else {
			makeAdditionalChecks(metaData);
		}
	}

	/** Whether the input must be connected; subclasses may decide by the operator's settings. */
	protected boolean isMandatory() {
		return mandatory;
	}

	/** Further checks of compatible meta data, for subclasses. */
	public void makeAdditionalChecks(MetaData received) {}

	@Override
	public MetaData getExpectedMetaData() {
		return requiredMetaData;
	}
}
