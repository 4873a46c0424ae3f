// Stand-in for the SolreVex Studio core: requires an example set as a learner's training set.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;

public class LearnerPrecondition extends ExampleSetPrecondition {

	public LearnerPrecondition(CapabilityProvider learner, InputPort inputPort) {
		super(inputPort);
	}
}
