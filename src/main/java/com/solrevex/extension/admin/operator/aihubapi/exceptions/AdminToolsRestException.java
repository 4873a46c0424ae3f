/*
 * Exception for REST failures whose code is always the REST error type's, with a caller-supplied
 * message and optional cause.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsRestException extends AdminToolsException {

    public AdminToolsRestException(String message) {
        super(AdminToolsError.REST_ERROR, message);
    }

    public AdminToolsRestException(String message, Throwable cause) {
        super(AdminToolsError.REST_ERROR, message, cause);
    }

}
