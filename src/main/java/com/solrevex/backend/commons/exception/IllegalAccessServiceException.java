/*
 * Has the same shape as ForbiddenServiceException: code 403 from ACCESS_FORBIDDEN and default key
 * GENERIC_FORBIDDEN, so getCode and getErrorKey cannot tell the two apart.
 */
package com.solrevex.backend.commons.exception;

public class IllegalAccessServiceException extends ServiceException {

    /**
     * fallbackMessage becomes the Throwable message that getMessage returns.
     */
    public IllegalAccessServiceException(String fallbackMessage, String... arguments) {
        this(fallbackMessage, null, arguments);
    }

    public IllegalAccessServiceException(String fallbackMessage, Throwable throwable, String... arguments) {
        this(ErrorKeys.GENERIC_FORBIDDEN, fallbackMessage, throwable, arguments);
    }

    public IllegalAccessServiceException(ErrorKeyV1 key, String fallbackMessage, String... arguments) {
        this(key, fallbackMessage, null, arguments);
    }

    public IllegalAccessServiceException(ErrorKeyV1 key, String fallbackMessage, Throwable throwable, String... arguments) {
        super(ServiceError.ACCESS_FORBIDDEN, key, fallbackMessage, throwable, arguments);
    }

}
