// Stand-in for com.altair.ks_engine, which no registry serves: told when the engine's state changes (the new state,
// then the call of that state).
package com.altair.ks_engine.bridge.listener;

import com.altair.ks_engine.bridge.EngineStatus;

public interface KSEngineLifecycleListener {

	default void engineStatusChanged(EngineStatus newStatus) {
		// only the state's own call by default
	}

	void engineStarting();

	void engineRunning();

	void engineStopping();

	void engineOffline();

	void engineConnected();

	void engineDisconnected();

	void engineReady();

	void engineBusy();

	void engineErrorRetryable();

	void engineErrorSevere();

	void engineErrorFatal();
}
