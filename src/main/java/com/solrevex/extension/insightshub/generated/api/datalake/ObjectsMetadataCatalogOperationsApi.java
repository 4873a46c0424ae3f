/*
 * Fetches one data lake object's metadata by GET, putting the object path into the URL segment by
 * segment and the subtenant id into the query.
 */
package com.solrevex.extension.insightshub.generated.api.datalake;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ObjectMetaDataResponse;
import com.solrevex.extension.insightshub.util.PathUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The metadata of an object of the data lake.
 */
public class ObjectsMetadataCatalogOperationsApi {

	private final ApiClient client;

	public ObjectsMetadataCatalogOperationsApi(ApiClient client) {
		this.client = client;
	}

	public ObjectMetaDataResponse retrieveObjectMetadata(String path, String subtenantId) throws ApiException {
		// After PathUtils.trimSlashes, splitting on "/" lets each segment be escaped alone, and
		// joining restores literal slashes between them; "a//b" keeps its empty middle segment,
		// giving three escaped pieces.
		String segments = Arrays.stream(PathUtils.trimSlashes(path).split("/")).map(s -> escape(s)).collect(Collectors.joining("/"));
		return client.invoke("GET", "/objectMetadata/" + segments, query("subtenantId", subtenantId), null, null, null,
				ObjectMetaDataResponse.class);
	}
}
