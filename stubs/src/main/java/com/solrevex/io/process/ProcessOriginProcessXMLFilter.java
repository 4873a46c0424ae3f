// Stand-in for the SolreVex Studio core: marks where a process comes from (e.g. an education repository).
package com.solrevex.io.process;

public final class ProcessOriginProcessXMLFilter {

	private ProcessOriginProcessXMLFilter() {}

	/** The origins of processes the studio did not make itself. */
	public enum ProcessOriginState {
		GENERATED_TRAINING, GENERATED_COMMUNITY
	}
}
