/*
 * Carries a failed asset-service call, either as a response's message, code, headers and body or
 * as a wrapped cause, both handed unchanged to BaseApiException.
 */
package com.solrevex.extension.insightshub.generated.api.assets.invoker;

import com.solrevex.extension.insightshub.generated.api.BaseApiException;

import java.util.List;
import java.util.Map;

/**
 * A failed request to the assets service.
 */
public class ApiException extends BaseApiException {

	private static final long serialVersionUID = 1L;

	public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
		super(message, code, responseHeaders, responseBody);
	}

	public ApiException(Throwable cause) {
		super(cause);
	}
}
