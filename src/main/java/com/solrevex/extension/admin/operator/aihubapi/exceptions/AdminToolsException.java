/*
 * Checked exception that carries a string error code alongside its message and optional cause.
 * Constructors without an error type use the general-error code, and the others take the code from
 * the given type.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsException extends Exception {

    /**
     * Code of the error type.
     */
    private final String code;

    public AdminToolsException(String message) {
        super(message);
        this.code = AdminToolsError.GENERAL_ERROR.getCode();
    }

    public AdminToolsException(AdminToolsError type, String message) {
        super(message);
        this.code = type.getCode();
    }

    public AdminToolsException(String message, Throwable cause) {
        super(message, cause);
        this.code = AdminToolsError.GENERAL_ERROR.getCode();
    }

    public AdminToolsException(AdminToolsError type, String message, Throwable cause) {
        super(message, cause);
        this.code = type.getCode();
    }

    /**
     * The code is fixed at construction, so subclasses choose it by the type they pass to super.
     */
    public String getCode() {
        return this.code;
    }

}
