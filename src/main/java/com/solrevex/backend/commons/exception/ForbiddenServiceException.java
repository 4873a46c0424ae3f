/*
 * Exception with code 403 from ACCESS_FORBIDDEN; when no key is given it uses GENERIC_FORBIDDEN,
 * and each overload funnels into the last constructor.
 */
package com.solrevex.backend.commons.exception;

public class ForbiddenServiceException extends ServiceException {

    public ForbiddenServiceException(String message, String... arguments) {
        // Passes a null cause, and the varargs array is forwarded unchanged.
        this(message, null, arguments);
    }

    public ForbiddenServiceException(String message, Throwable cause, String... arguments) {
        this(ErrorKeys.GENERIC_FORBIDDEN, message, cause, arguments);
    }

    public ForbiddenServiceException(ErrorKeyV1 key, String message, String... arguments) {
        this(key, message, null, arguments);
    }

    public ForbiddenServiceException(ErrorKeyV1 key, String message, Throwable cause, String... arguments) {
        super(ServiceError.ACCESS_FORBIDDEN, key, message, cause, arguments);
    }
}
