/*
 * Carries an error's code, key, message and message arguments, either copied from a
 * ServiceException or assembled through the nested builder. Jackson serializes the four getters
 * marked @JsonProperty. The builder creates an instance with the private no-arg constructor and
 * then fills every field through the setters.
 */
package com.solrevex.backend.commons.rest.error.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solrevex.backend.commons.exception.ServiceException;

import java.util.Arrays;

/**
 * Represent error state
 */
public class ErrorResponse {

    private String code;
    private String key;
    private String message;
    private String[] i18nArgs;

    private ErrorResponse() {

    }

    public ErrorResponse(ServiceException se) {
        // Concatenating with an empty string turns whatever getCode returns into its String form,
        // so code is always held as text.
        this.code = "" + se.getCode();
        this.key = se.getErrorKey();
        this.message = se.getMessage();
        this.i18nArgs = se.getArguments();
    }

    @JsonProperty
    public String getCode() {
        return this.code;
    }

    @JsonProperty
    public String getKey() {
        return this.key;
    }

    @JsonProperty
    public String getMessage() {
        return this.message;
    }

    @JsonProperty
    public String[] getI18nArgs() {
        return this.i18nArgs;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Because the parameter is varargs, the builder's String[] is passed through as the array
     * itself.
     */
    public void setI18nArgs(String... i18nArgs) {
        this.i18nArgs = i18nArgs;
    }

    public static ErrorResponseBuilder builder() {
        return new ErrorResponseBuilder();
    }

    @Override
    public String toString() {
        // The array is labelled "arguments" here, and Arrays.toString prints "null" when it is
        // null.
        return "ErrorResponse{" +
                "code='" + code + '\'' +
                ", key='" + key + '\'' +
                ", message='" + message + '\'' +
                ", arguments=" + Arrays.toString(i18nArgs) +
                '}';
    }

    public static class ErrorResponseBuilder {

        private String code;
        private String key;
        private String message;
        private String[] i18nArgs;

        public ErrorResponseBuilder() {

            // Starting with an empty array means build() yields an empty i18nArgs rather than
            // null, unless i18nArgs(null) is called.
            this.i18nArgs = new String[0];
        }

        public ErrorResponseBuilder code(int code) {

            // Stores the decimal text of the number, so code(400) gives "400"; if code is never
            // called, the built response has a null code.
            this.code = String.valueOf(code);
            return this;
        }

        public ErrorResponseBuilder key(String key) {

            this.key = key;
            return this;
        }

        public ErrorResponseBuilder i18nArgs(String[] i18nArgs) {

            this.i18nArgs = i18nArgs;
            return this;
        }

        public ErrorResponseBuilder message(String message) {

            this.message = message;
            return this;
        }

        public ErrorResponse build() {

            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setCode(code);
            errorResponse.setKey(key);
            errorResponse.setI18nArgs(i18nArgs);
            errorResponse.setMessage(message);
            return errorResponse;
        }
    }
}
