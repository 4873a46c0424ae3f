/*
 * Checked exception carrying an HTTP status string, an error key and i18n arguments, built either
 * from explicit values or by copying the fields of an ErrorResponse. The message-and-cause
 * constructor, which ServiceException uses, leaves all three fields null.
 */
package com.solrevex.backend.commons.exception;

import com.solrevex.backend.commons.rest.error.response.ErrorResponse;

import java.util.Arrays;

public class SimpleServiceException extends Exception {
    private String httpStatus;

    private String errorKey;

    private String[] i18nArgs;

    public SimpleServiceException() {

    }

    /**
     * The message goes to Exception first, before the three fields are set.
     */
    public SimpleServiceException(String httpStatus, String message, String errorKey, String[] i18nArgs, Throwable throwable) {
        super(message, throwable);
        this.httpStatus = httpStatus;
        this.errorKey = errorKey;
        this.i18nArgs = i18nArgs;
    }

    /**
     * No cause is attached, and errorResponse must be non-null because its getters are called
     * directly.
     */
    public SimpleServiceException(ErrorResponse errorResponse) {
        super(errorResponse.getMessage());
        this.httpStatus = errorResponse.getCode();
        this.errorKey = errorResponse.getKey();
        this.i18nArgs = errorResponse.getI18nArgs();
    }

    public SimpleServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Get http status as string.
     */
    public String getHttpStatus() {
        return httpStatus;
    }

    /**
     * Get error key.
     */
    public String getErrorKey() {
        return errorKey;
    }

    /**
     * Get arguments.
     */
    public String[] getI18nArgs() {
        return i18nArgs;
    }

    /**
     * i18nArgs is the only field with a setter, and the array is stored as given.
     */
    public void setI18nArgs(String[] i18nArgs) {
        this.i18nArgs = i18nArgs;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the arguments as a bracketed list, and a null array prints as
        // null.
        return "SimpleServiceException{" + "httpStatus='" + httpStatus + '\'' + ", message='" + this.getMessage() + '\''
                + ", errorKey='" + errorKey + '\'' + ", i18nArgs=" + Arrays.toString(i18nArgs) + '}';
    }

}
