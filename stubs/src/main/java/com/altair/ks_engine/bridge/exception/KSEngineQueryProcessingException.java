// Stand-in for com.altair.ks_engine, which no registry serves: a query that failed while it was processed.
package com.altair.ks_engine.bridge.exception;

public class KSEngineQueryProcessingException extends Exception {

	public KSEngineQueryProcessingException(Throwable cause) {
		super(cause);
	}
}
