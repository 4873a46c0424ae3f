// Stand-in for com.altair.ks_engine, which no registry serves: the engine's states, in the order the debug dialog lists them.
package com.altair.ks_engine.bridge;

public enum EngineStatus {
	STARTING, RUNNING, STOPPING, OFFLINE, CONNECTED, DISCONNECTED, READY, BUSY, ERROR_RETRYABLE, ERROR_SEVERE, ERROR_FATAL
}
