// Stand-in for com.altair.ks_engine, which no registry serves: an error of the engine, with its message.
package com.altair.ks_engine.bridge.exception;

public class KSEngineParserException extends Exception {

	public KSEngineParserException(String message) {
		super(message);
	}

	public KSEngineParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
