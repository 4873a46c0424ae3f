/*
 * Exception whose code is always 409, from ServiceError.CONFLICT; every overload chains into the
 * four-argument constructor, filling in a null cause when none is given.
 */
package com.solrevex.backend.commons.exception;

public class ConflictServiceException extends ServiceException {
    public ConflictServiceException(String message, String... arguments) {
        this(message, null, arguments);
    }

    public ConflictServiceException(String message, Throwable cause, String... arguments) {
        // Unlike the sibling exceptions there is no default key here, so getErrorKey returns null
        // unless a key is passed.
        this(null, message, cause, arguments);
    }

    public ConflictServiceException(ErrorKeyV1 key, String message, String... arguments) {
        this(key, message, null, arguments);
    }

    public ConflictServiceException(ErrorKeyV1 key, String message, Throwable cause, String... arguments) {
        super(ServiceError.CONFLICT, key, message, cause, arguments);
    }

}
