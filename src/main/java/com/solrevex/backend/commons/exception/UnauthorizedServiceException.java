/*
 * Exception with code 401; the message-only constructor supplies GENERIC_UNAUTHORIZED and no
 * arguments, and no constructor here accepts a cause.
 */
package com.solrevex.backend.commons.exception;

public class UnauthorizedServiceException extends ServiceException {

    public UnauthorizedServiceException(String fallbackMessage) {
        this(ErrorKeys.GENERIC_UNAUTHORIZED, fallbackMessage);
    }

    public UnauthorizedServiceException(ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        super(ServiceError.UNAUTHORIZED, key, fallbackMessage, arguments);
    }

}
