/*
 * Wraps a checked IOException as an unchecked exception and keeps it as the cause.
 */
package com.solrevex.extension.saas_migration.migration.exception;

import java.io.IOException;

public class IORuntimeException extends RuntimeException {

	public IORuntimeException(IOException ioException) {
		super(ioException);
	}
}
