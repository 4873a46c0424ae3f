/*
 * Exception for parsing failures whose code is always the parsing type's; the message falls back
 * to "Parsing error" when none is given.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsRestParsingException extends AdminToolsException {

    private static final String PARSING_ERROR = "Parsing error";

    public AdminToolsRestParsingException() {
        super(AdminToolsError.REST_PARSING_ERROR, PARSING_ERROR);
    }

    /**
     * Keeps the default message while chaining the underlying failure as the cause.
     */
    public AdminToolsRestParsingException(Throwable cause) {
        super(AdminToolsError.REST_PARSING_ERROR, PARSING_ERROR, cause);
    }

    public AdminToolsRestParsingException(String message) {
        super(AdminToolsError.REST_PARSING_ERROR, message);
    }

    public AdminToolsRestParsingException(String message, Throwable cause) {
        super(AdminToolsError.REST_PARSING_ERROR, message, cause);
    }

}
