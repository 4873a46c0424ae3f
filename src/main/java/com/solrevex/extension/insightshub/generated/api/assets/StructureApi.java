/*
 * Lists the aspects of one asset through a shared ApiClient, paging, sorting and filtering by
 * query parameters and reading the answer into AspectListResource, whose aspects are untyped JSON
 * maps.
 */
package com.solrevex.extension.insightshub.generated.api.assets;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectListResource;

import java.util.Collections;

/**
 * The structure of assets: the aspects of an asset.
 */
public class StructureApi {

	private final ApiClient client;

	public StructureApi(ApiClient client) {
		this.client = client;
	}

	public AspectListResource listAssetAspects(String id, Integer page, Integer size, String sort, String filter,
			String ifNoneMatch, Boolean includeShared) throws ApiException {
		// The id is run through escape before it is placed between "/assets/" and "/aspects"; the
		// other arguments, null or not, go into the query unchanged.
		return client.invoke("GET", "/assets/" + escape(id) + "/aspects", query("page", page, "size", size, "sort", sort,
				"filter", filter, "includeShared", includeShared), Collections.singletonMap("If-None-Match", ifNoneMatch), null, null,
				AspectListResource.class);
	}
}
