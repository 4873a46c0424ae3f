// Stand-in for the SolreVex Studio core: marks the operators of Auto Model's processes (generated, or exported to the design view).
package com.solrevex.io.process;

import java.util.Map;
import java.util.WeakHashMap;

import com.solrevex.operator.Operator;

public final class AutoModelProcessXMLFilter {

	public enum AutoModelState {
		GENERATED, EXPORTED
	}

	private static final Map<Operator, AutoModelState> STATES = new WeakHashMap<>();

	private AutoModelProcessXMLFilter() {}

	public static synchronized void setAutoModelState(Operator operator, AutoModelState state) {
		STATES.put(operator, state);
	}
}
