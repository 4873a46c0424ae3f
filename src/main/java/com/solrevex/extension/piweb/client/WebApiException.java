package com.solrevex.extension.piweb.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the PI Web API returns an error HTTP status response.
 */
public class WebApiException extends IOException {
    private final int code;
    /**
     * Kept here instead of being passed to the IOException constructor, so getMessage is
     * overridden to return it.
     */
    private final String message;
    private static final Map<Integer, String> DEFAULT_MESSAGES = new HashMap<>();


    static {
        // Default texts for common HTTP error codes. Other codes have no entry.
        DEFAULT_MESSAGES.put(400, "The PI Web API rejected the request. Common causes are exceeding the request size limit or using invalid time strings.");
        DEFAULT_MESSAGES.put(404, "The PI Web API rejected the request, because it failed to look up a resource (e.g., data point).");
        DEFAULT_MESSAGES.put(413, "The PI Web API rejected the request, because it is too large.");
        DEFAULT_MESSAGES.put(500, "The PI Web API encountered an internal error.");
        DEFAULT_MESSAGES.put(502, "The PI Web API received an invalid response from the PI System.");
    }

    /**
     * Creates a WebApiException based on the default message for the HTTP status code.
     * @param code The HTTP status code of the response.
     */
    public WebApiException(final int code) {
        // For a code without a default text the message is null, and getMessage then falls back to
        // a text such as "HTTP code 503".
        this(code, DEFAULT_MESSAGES.get(code));
    }

    /**
     * Creates a WebApiException with a custom error message.
     * @param code The Http status code of the response.
     * @param message The error message returned by the API.
     */
    public WebApiException(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage() {
        if (message == null) {
            return "HTTP code " + code;
        } else {
            return message;
        }
    }
}
