// Stand-in for the SolreVex Studio core: an operator that tells which kinds of data it handles.
package com.solrevex.operator.learner;

import com.solrevex.operator.OperatorCapability;

public interface CapabilityProvider {

	boolean supportsCapability(OperatorCapability capability);
}
