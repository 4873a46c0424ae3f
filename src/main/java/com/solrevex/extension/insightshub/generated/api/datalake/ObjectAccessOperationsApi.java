/*
 * Asks the data lake for signed download or upload URLs through one ApiClient. Both methods POST
 * the same GenerateUrlPayload in invoke's body slot, with an empty query, no headers and no form.
 * Both read a SignedUrlResponse whose objectUrls pair each signed URL with its path.
 */
package com.solrevex.extension.insightshub.generated.api.datalake;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.datalake.model.GenerateUrlPayload;
import com.solrevex.extension.insightshub.generated.api.datalake.model.SignedUrlResponse;

/**
 * Signed URLs to download or upload objects of the data lake.
 */
public class ObjectAccessOperationsApi {

	private final ApiClient client;

	public ObjectAccessOperationsApi(ApiClient client) {
		this.client = client;
	}

	public SignedUrlResponse generateDownloadObjectUrls(GenerateUrlPayload payload) throws ApiException {
		return client.invoke("POST", "/generateDownloadObjectUrls", query(), null, payload, null, SignedUrlResponse.class);
	}

	/**
	 * Differs from the download call only in the endpoint path.
	 */
	public SignedUrlResponse generateUploadObjectUrls(GenerateUrlPayload payload) throws ApiException {
		return client.invoke("POST", "/generateUploadObjectUrls", query(), null, payload, null, SignedUrlResponse.class);
	}
}
