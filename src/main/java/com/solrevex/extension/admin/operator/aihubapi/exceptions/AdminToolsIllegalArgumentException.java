/*
 * Checked exception whose code is always the illegal-argument type's, whichever constructor is
 * used; only the message and optional cause vary.
 */
package com.solrevex.extension.admin.operator.aihubapi.exceptions;

public class AdminToolsIllegalArgumentException extends AdminToolsException {

    public AdminToolsIllegalArgumentException(String message) {
        super(AdminToolsError.ILLEGAL_ARGUMENT_ERROR, message);
    }

    public AdminToolsIllegalArgumentException(String message, Throwable cause) {
        super(AdminToolsError.ILLEGAL_ARGUMENT_ERROR, message, cause);
    }

}
