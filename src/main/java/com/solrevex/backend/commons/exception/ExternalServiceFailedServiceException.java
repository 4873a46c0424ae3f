/*
 * Exception with code 424 (EXTERNAL_SERVICE_ERROR); constructors without a key default to
 * ErrorKeys.EXTERNAL_SERVICE_FAILED, and every path ends in the four-argument constructor.
 */
package com.solrevex.backend.commons.exception;

public class ExternalServiceFailedServiceException extends ServiceException {
    public ExternalServiceFailedServiceException(String message, String... arguments) {
        this(message, null, arguments);
    }

    public ExternalServiceFailedServiceException(String message, Throwable cause, String... arguments) {
        this(ErrorKeys.EXTERNAL_SERVICE_FAILED, message, cause, arguments);
    }

    public ExternalServiceFailedServiceException(ErrorKeyV1 key, String message, String... arguments) {
        this(key, message, null, arguments);
    }

    /**
     * A null key passed explicitly is kept as null, so getErrorKey then returns null.
     */
    public ExternalServiceFailedServiceException(ErrorKeyV1 key, String message, Throwable cause, String... arguments) {
        super(ServiceError.EXTERNAL_SERVICE_ERROR, key, message, cause, arguments);
    }
}
