// Stand-in for the SolreVex Studio core: checks example set meta data against the capabilities of an operator.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;

public class CapabilityPrecondition extends ExampleSetPrecondition {

	private final CapabilityProvider capabilityProvider;

	public CapabilityPrecondition(CapabilityProvider capabilityProvider, InputPort inputPort) {
		super(inputPort);
		this.capabilityProvider = capabilityProvider;
	}

	@Override
	public void makeAdditionalChecks(ExampleSetMetaData metaData) {
		for (AttributeMetaData amd : metaData.getAllAttributes()) {
			if (amd.isSpecial()) {
				continue;
			}
			OperatorCapability needed = amd.isNominal() ? OperatorCapability.POLYNOMINAL_ATTRIBUTES
					: OperatorCapability.NUMERICAL_ATTRIBUTES;
			if (!capabilityProvider.supportsCapability(needed)
					&& !(amd.isNominal() && capabilityProvider.supportsCapability(OperatorCapability.BINOMINAL_ATTRIBUTES))) {
				createError("learner_cannot_handle", needed, amd.getName());
			}
		}
		AttributeMetaData label = metaData.getLabelMetaData();
		if (label == null ? !capabilityProvider.supportsCapability(OperatorCapability.NO_LABEL)
				: !label.isNominal() && !capabilityProvider.supportsCapability(OperatorCapability.NUMERICAL_LABEL)) {
			createError("learner_cannot_handle", label == null ? OperatorCapability.NO_LABEL
					: OperatorCapability.NUMERICAL_LABEL, label == null ? "" : label.getName());
		}
	}
}
