/*
 * Lists files and folders under a data lake path by one GET through the shared ApiClient, with
 * every argument sent as a query parameter and no headers, body or form.
 */
package com.solrevex.extension.insightshub.generated.api.datalake;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ListObjectResource;

/**
 * Lists the objects under a path of the data lake.
 */
public class ObjectListOperationsApi {

	private final ApiClient client;

	public ObjectListOperationsApi(ApiClient client) {
		this.client = client;
	}

	public ListObjectResource listObjects(String path, String pageToken, Boolean includeMetaData, String subtenantId)
			throws ApiException {
		// The path travels in the query, so unlike retrieveObjectMetadata it is neither split nor
		// escaped here.
		return client.invoke("GET", "/objects", query("path", path, "pageToken", pageToken, "includeMetaData", includeMetaData,
				"subtenantId", subtenantId), null, null, null, ListObjectResource.class);
	}
}
