/*
 * Exception with code 404 and, unless a key is given, key GENERIC_RESOURCE_NOT_FOUND; every
 * constructor funnels into the last one.
 */
package com.solrevex.backend.commons.exception;

public class NotFoundServiceException extends ServiceException {

    /**
     * Supplies a fixed message and, through the empty varargs, an empty arguments array.
     */
    public NotFoundServiceException() {
        this("The specified resource does not exist.");
    }

    public NotFoundServiceException(String message, String... arguments) {
        this(message, null, arguments);
    }

    public NotFoundServiceException(String message, Throwable throwable, String... arguments) {
        this(ErrorKeys.GENERIC_RESOURCE_NOT_FOUND, message, throwable, arguments);
    }

    public NotFoundServiceException(ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        this(key, fallbackMessage, null, arguments);
    }

    public NotFoundServiceException(ErrorKeyV1 key, String fallbackMessage, Throwable throwable, String... arguments) {
        super(ServiceError.NOT_FOUND, key, fallbackMessage, throwable, arguments);
    }
}
