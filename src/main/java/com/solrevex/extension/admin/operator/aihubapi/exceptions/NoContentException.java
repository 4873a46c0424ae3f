/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class NoContentException extends Exception {

    public NoContentException(String message) {
        super(message);
    }
}
