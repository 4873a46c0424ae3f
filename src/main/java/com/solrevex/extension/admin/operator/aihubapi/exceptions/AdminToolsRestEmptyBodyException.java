/*
 * Exception with no arguments that always reports the empty-body code and the fixed message "Empty
 * body".
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsRestEmptyBodyException extends AdminToolsException {

    private static final String EMPTY_BODY = "Empty body";

    public AdminToolsRestEmptyBodyException() {
        super(AdminToolsError.REST_EMPTY_BODY_ERROR, EMPTY_BODY);
    }

}
