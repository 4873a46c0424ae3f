/*
 * Wraps the asset service's read calls on one ApiClient: getAsset fetches a single asset with its
 * hierarchy path, and listAssets fetches a page of plain assets. Both send GET through
 * client.invoke with a path, a query of name-value pairs, an If-None-Match header map, two null
 * slots and the class the answer is read into.
 */
package com.solrevex.extension.insightshub.generated.api.assets;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetListResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetResourceWithHierarchyPath;

import java.util.Collections;

/**
 * Assets: one by its id, or a page of those matching a filter.
 */
public class AssetsApi {

	private final ApiClient client;

	public AssetsApi(ApiClient client) {
		this.client = client;
	}

	public AssetResourceWithHierarchyPath getAsset(String id, String ifNoneMatch, Boolean includeShared) throws ApiException {
		// Collections.singletonMap accepts a null value, so a null ifNoneMatch still hands invoke
		// a one-entry header map.
		return client.invoke("GET", "/assets/" + escape(id), query("includeShared", includeShared),
				Collections.singletonMap("If-None-Match", ifNoneMatch), null, null, AssetResourceWithHierarchyPath.class);
	}

	public AssetListResource listAssets(Integer page, Integer size, String sort, String filter, String ifNoneMatch,
			Boolean includeShared, Boolean basicFieldsOnly) throws ApiException {
		return client.invoke("GET", "/assets", query("page", page, "size", size, "sort", sort, "filter", filter, "includeShared",
				includeShared, "basicFieldsOnly", basicFieldsOnly), Collections.singletonMap("If-None-Match", ifNoneMatch), null, null,
				AssetListResource.class);
	}
}
