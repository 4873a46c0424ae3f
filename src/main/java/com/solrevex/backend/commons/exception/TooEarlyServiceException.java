/*
 * Exception with code 425 from TOO_EARLY_SERVICE_ERROR; when no key is given it uses
 * REQUESTED_TOO_EARLY, and all overloads reach the four-argument constructor.
 */
package com.solrevex.backend.commons.exception;

public class TooEarlyServiceException extends ServiceException {
    public TooEarlyServiceException(String message, String... arguments) {
        this(message, null, arguments);
    }

    public TooEarlyServiceException(String message, Throwable cause, String... arguments) {
        this(ErrorKeys.REQUESTED_TOO_EARLY, message, cause, arguments);
    }

    public TooEarlyServiceException(ErrorKeyV1 key, String message, String... arguments) {
        this(key, message, null, arguments);
    }

    public TooEarlyServiceException(ErrorKeyV1 key, String message, Throwable cause, String... arguments) {
        super(ServiceError.TOO_EARLY_SERVICE_ERROR, key, message, cause, arguments);
    }
}
