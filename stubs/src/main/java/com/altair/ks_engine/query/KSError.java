// Stand-in for com.altair.ks_engine, which no registry serves: the engine's error answer to a query.
package com.altair.ks_engine.query;

public class KSError {

	private final String errorID;
	private final String message;

	public KSError(String errorID, String message) {
		this.errorID = errorID;
		this.message = message;
	}

	public String getErrorID() {
		return errorID;
	}

	public String getErrorAsString() {
		return message;
	}
}
