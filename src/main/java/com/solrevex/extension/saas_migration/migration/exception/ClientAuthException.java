/*
 * Checked exception that carries only a message, with no cause.
 */
package com.solrevex.extension.saas_migration.migration.exception;

public class ClientAuthException extends Exception {
	public ClientAuthException(String message) {
		super(message);
	}
}
