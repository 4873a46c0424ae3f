// Stand-in for the SolreVex Studio core: marks a process by where it came from (exported from Auto Model or Turbo Prep, or an education repository).
package com.solrevex.io.process;

import java.util.Map;
import java.util.WeakHashMap;

import com.solrevex.Process;

public final class ProcessOriginProcessXMLFilter {

	/** The origins of processes the studio did not make by hand. */
	public enum ProcessOriginState {
		EXPORTED_AUTOMODEL, EXPORTED_TURBOPREP, GENERATED_AUTOMODEL, GENERATED_MODELOPS, GENERATED_TRAINING, GENERATED_COMMUNITY
	}

	private static final Map<Process, ProcessOriginState> STATES = new WeakHashMap<>();

	private ProcessOriginProcessXMLFilter() {}

	public static synchronized void setProcessOriginState(Process process, ProcessOriginState state) {
		STATES.put(process, state);
	}
}
