/*
 * Checked exception created from a message alone, or from a message and an underlying cause.
 */
package com.solrevex.extension.saas_migration.migration.exception;

public class UploadFailedException extends Exception {

	public UploadFailedException(String message) {
		super(message);
	}

	public UploadFailedException(String generatedId, Throwable e) {
		super(generatedId, e);
	}
}
