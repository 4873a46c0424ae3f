package com.solrevex.extension.nosql.operator.mongodb;

import com.mongodb.MongoException;

/**
 * A MongoDB failure as the cause of a user error: its message names the server's error code and text.
 */
public class MongoExceptionWrapper extends Exception {

	private static final long serialVersionUID = 1L;

	public MongoExceptionWrapper(MongoException cause) {
		super("MongoDB error " + cause.getCode() + ": " + cause.getMessage(), cause);
	}
}
