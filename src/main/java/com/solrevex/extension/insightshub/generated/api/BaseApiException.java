/*
 * Holds a failed call's HTTP status, headers and body. One constructor records a received answer;
 * the other wraps a transport failure with code 0 and null headers and body.
 */
package com.solrevex.extension.insightshub.generated.api;

import java.util.List;
import java.util.Map;

/**
 * A failed request to a service: its HTTP status (0 where no answer came), headers and body.
 */
public class BaseApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	/**
	 * Transient, so the header map is left out of serialization and comes back null.
	 */
	private final transient Map<String, List<String>> responseHeaders;
	private final String responseBody;

	public BaseApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
		// A null or empty message falls back to the status, so code 503 gives "HTTP 503".
		super(message == null || message.isEmpty() ? "HTTP " + code : message);
		this.code = code;
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}

	public BaseApiException(Throwable cause) {
		super(cause);
		this.code = 0;
		this.responseHeaders = null;
		this.responseBody = null;
	}

	public int getCode() {
		return code;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
