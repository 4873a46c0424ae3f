// Stand-in for com.altair.ks_engine, which no registry serves: an error of the engine, with its message.
package com.altair.ks_engine.bridge.exception;

public class KSEngineQueryQueueFullException extends Exception {

	public KSEngineQueryQueueFullException(String message) {
		super(message);
	}

	public KSEngineQueryQueueFullException(String message, Throwable cause) {
		super(message, cause);
	}
}
