// Stand-in for com.altair.ks_engine, which no registry serves: a query the engine answered with an error.
package com.altair.ks_engine.bridge.exception;

import com.altair.ks_engine.query.KSError;

public class KSEngineQueryResultException extends Exception {

	private final KSError error;

	public KSEngineQueryResultException(KSError error) {
		super(error.getErrorAsString());
		this.error = error;
	}

	public KSError getError() {
		return error;
	}
}
