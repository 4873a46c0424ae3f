/*
 * Base of the typed service exceptions: it stores a numeric code, an optional ErrorKeyV1 and
 * message arguments, and every constructor ends in the five-argument one. It passes only the
 * message and cause up to SimpleServiceException, so the parent's httpStatus and i18nArgs stay
 * null, and getErrorKey is overridden to read this class's own key.
 */
package com.solrevex.backend.commons.exception;

public class ServiceException extends SimpleServiceException {
    private final int code;
    private final ErrorKeyV1 errorKey;
    private final String[] arguments;

    @Deprecated
    public ServiceException(String message, String... arguments) {
        this(message, null, arguments);
    }

    public ServiceException(String message, Throwable cause, String... arguments) {
        this(ServiceError.GENERAL_ERROR, message, cause, arguments);
    }

    /**
     * The parameter order differs from the other constructors here, with the key coming after the
     * cause.
     */
    public ServiceException(String message, Throwable cause, ErrorKeyV1 key, String... arguments) {
        this(ServiceError.GENERAL_ERROR, key, message, cause, arguments);
    }

    public ServiceException(ServiceErrorDescriptor errorDescriptor, String message, String... arguments) {
        this(errorDescriptor, message, null, arguments);
    }

    public ServiceException(ServiceErrorDescriptor type, ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        this(type, key, fallbackMessage, null, arguments);
    }

    public ServiceException(ServiceErrorDescriptor type, String fallbackMessage, Throwable cause, String... arguments) {
        this(type, null, fallbackMessage, cause, arguments);
    }

    public ServiceException(ServiceErrorDescriptor type, ErrorKeyV1 key, String fallbackMessage, Throwable cause, String... arguments) {
        super(fallbackMessage, cause);
        // A null descriptor yields 500 rather than a NullPointerException.
        this.code = type == null ? ServiceError.GENERAL_ERROR.getCode() : type.getCode();
        this.errorKey = key;
        // The varargs array is stored without a copy, so later changes made by the caller show
        // through getArguments.
        this.arguments = arguments;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String getErrorKey() {
        // Converts the stored key object to its string and returns null when no key was set.
        return this.errorKey != null ? this.errorKey.getKey() : null;
    }

    public String[] getArguments() {
        // A null array, which arises only when null is passed explicitly as the varargs, becomes a
        // new empty array; otherwise the stored array itself is returned.
        return this.arguments == null ? new String[0] : this.arguments;
    }
}
