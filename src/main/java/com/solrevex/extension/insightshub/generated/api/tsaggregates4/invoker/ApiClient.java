/*
 * Binds the shared base client to one service: the constructor fixes its base path, and the two
 * overrides create exceptions of this package's own type for that base.
 */
package com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker;

import com.solrevex.extension.insightshub.generated.api.BaseApiClient;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The client of the tsaggregates4 service (base path "/api/iottsaggregates/v4").
 */
public class ApiClient extends BaseApiClient<ApiException> {

	public ApiClient(OkHttpClient httpClient) {
		super(httpClient, "/api/iottsaggregates/v4");
	}

	@Override
	protected ApiException newApiException(String message, int code, Map<String, List<String>> headers, String body) {
		return new ApiException(message, code, headers, body);
	}

	/**
	 * Wraps a thrown cause instead of response details.
	 */
	@Override
	protected ApiException newApiException(Throwable cause) {
		return new ApiException(cause);
	}
}
