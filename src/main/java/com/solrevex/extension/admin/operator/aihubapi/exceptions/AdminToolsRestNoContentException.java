/*
 * Exception that tags a caller's message with the no-content REST code.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsRestNoContentException extends AdminToolsException {

    public AdminToolsRestNoContentException(String message) {
        super(AdminToolsError.REST_NO_CONTENT, message);
    }

}
