/*
 * Exception for rejected input, with code 400 and key GENERIC_ILLEGAL_ARGUMENT by default; it also
 * accepts a ServiceErrorDescriptor, so the code can be changed while the type stays the same, for
 * example passing ServiceError.DATA_TOO_LARGE gives 413.
 */
package com.solrevex.backend.commons.exception;

public class IllegalArgumentServiceException extends ServiceException {

    public IllegalArgumentServiceException(String fallbackMessage, String... arguments) {
        this(fallbackMessage, null, arguments);
    }

    public IllegalArgumentServiceException(String fallbackMessage, Throwable throwable, String... arguments) {
        this(ErrorKeys.GENERIC_ILLEGAL_ARGUMENT, fallbackMessage, throwable, arguments);
    }

    public IllegalArgumentServiceException(ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        // Constructors that take only a key fix the descriptor at ILLEGAL_ARGUMENT.
        this(ServiceError.ILLEGAL_ARGUMENT, key, fallbackMessage, arguments);
    }

    public IllegalArgumentServiceException(ErrorKeyV1 key, String fallbackMessage, Throwable throwable, String... arguments) {
        this(ServiceError.ILLEGAL_ARGUMENT, key, fallbackMessage, throwable, arguments);
    }

    /**
     * A null type here falls back to 500 in ServiceException, not 400.
     */
    public IllegalArgumentServiceException(ServiceErrorDescriptor type, ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        this(type, key, fallbackMessage, null, arguments);
    }

    public IllegalArgumentServiceException(ServiceErrorDescriptor type, ErrorKeyV1 key, String fallbackMessage, Throwable throwable, String... arguments) {
        super(type, key, fallbackMessage, throwable, arguments);
    }

}
