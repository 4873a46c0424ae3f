/*
 * Fetches one aspect type by id with a GET through the assets ApiClient, returning the answer read
 * as an AspectTypeResource.
 */
package com.solrevex.extension.insightshub.generated.api.assets;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectTypeResource;

import java.util.Collections;

/**
 * Aspect types by their id.
 */
public class AspecttypeApi {

	private final ApiClient client;

	public AspecttypeApi(ApiClient client) {
		this.client = client;
	}

	public AspectTypeResource getAspectType(String id, String ifNoneMatch, Boolean includeShared) throws ApiException {
		// escape percent-encodes the id as a path segment, writing spaces as %20 rather than +. A
		// null includeShared is left out of the query, because query skips null values.
		return client.invoke("GET", "/aspecttypes/" + escape(id), query("includeShared", includeShared),
				Collections.singletonMap("If-None-Match", ifNoneMatch), null, null, AspectTypeResource.class);
	}
}
