/*
 * Reads asset types through one ApiClient: getAssetType fetches one type by id and listAssetTypes
 * fetches a page of them, both by GET via client.invoke. Both forward exploded and includeShared
 * as query parameters. Both pass the If-None-Match value on as given, even when it is null.
 */
package com.solrevex.extension.insightshub.generated.api.assets;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeListResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResource;

import java.util.Collections;

/**
 * Asset types: one by its id (exploded: with its aspects' types), or a page of those matching a filter.
 */
public class AssettypeApi {

	private final ApiClient client;

	public AssettypeApi(ApiClient client) {
		this.client = client;
	}

	public AssetTypeResource getAssetType(String id, String ifNoneMatch, Boolean exploded, Boolean includeShared) throws ApiException {
		return client.invoke("GET", "/assettypes/" + escape(id), query("exploded", exploded, "includeShared", includeShared),
				Collections.singletonMap("If-None-Match", ifNoneMatch), null, null, AssetTypeResource.class);
	}

	public AssetTypeListResource listAssetTypes(Integer page, Integer size, String sort, String filter, String ifNoneMatch,
			Boolean exploded, Boolean includeShared) throws ApiException {
		// query takes names and values alternately, so each name must stay right before its value
		// when a parameter is added or moved.
		return client.invoke("GET", "/assettypes", query("page", page, "size", size, "sort", sort, "filter", filter, "exploded",
				exploded, "includeShared", includeShared), Collections.singletonMap("If-None-Match", ifNoneMatch), null, null,
				AssetTypeListResource.class);
	}
}
