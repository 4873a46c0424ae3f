// Stand-in for com.altair.ks_engine, which no registry serves: an error of the engine, with its message.
package com.altair.ks_engine.bridge.exception;

public class KSEngineWorkspaceException extends Exception {

	public KSEngineWorkspaceException(String message) {
		super(message);
	}

	public KSEngineWorkspaceException(String message, Throwable cause) {
		super(message, cause);
	}
}
