// Stand-in for the SolreVex Studio core: holds when a port is connected (or, with the value false, when it is not).
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.PortProvider;

public class PortConnectedCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final transient PortProvider portProvider;
	private final boolean conditionValue;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory,
			boolean conditionValue) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		return portProvider.getPort().isConnected() == conditionValue;
	}
}
