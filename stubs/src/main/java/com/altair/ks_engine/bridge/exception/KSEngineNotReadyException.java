// Stand-in for com.altair.ks_engine, which no registry serves: an error of the engine, with its message.
package com.altair.ks_engine.bridge.exception;

public class KSEngineNotReadyException extends Exception {

	public KSEngineNotReadyException(String message) {
		super(message);
	}

	public KSEngineNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}
}
