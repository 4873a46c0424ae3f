// Stand-in for the SolreVex Studio core: a process state listener told only when a process run stops (ends).
package com.solrevex;

@FunctionalInterface
public interface ProcessStoppedListener extends ProcessStateListener {

	@Override
	default void started(Process process) {
	}

	@Override
	default void paused(Process process) {
	}

	@Override
	default void resumed(Process process) {
	}
}
