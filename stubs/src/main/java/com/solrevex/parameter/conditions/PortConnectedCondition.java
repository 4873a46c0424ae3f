// Stand-in for the SolreVex Studio core: holds when a port is connected (or, if asked so, when it is not).
package com.solrevex.parameter.conditions;

import java.util.function.Supplier;

import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterHandler;

public class PortConnectedCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final transient Supplier<? extends Port> port;
	private final boolean shouldBeConnected;

	public PortConnectedCondition(ParameterHandler handler, Supplier<? extends Port> port, boolean becomeMandatory,
			boolean shouldBeConnected) {
		super(handler, becomeMandatory);
		this.port = port;
		this.shouldBeConnected = shouldBeConnected;
	}

	@Override
	public boolean isConditionFullfilled() {
		Port p = port.get();
		return p != null && p.isConnected() == shouldBeConnected;
	}
}
