/*
 * A single bulk read through the tsbulk client: one GET of /timeseries, with the entity, property
 * set, time bounds, limit and selection sent as query parameters and the response decoded as a
 * TimeSeries.
 */
package com.solrevex.extension.insightshub.generated.api.tsbulk;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.tsbulk.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.tsbulk.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.tsbulk.model.TimeSeries;

import java.time.OffsetDateTime;

/**
 * Bulk reads of an entity's property set (aspect) between two times.
 */
public class ReadOperationsApi {

	private final ApiClient client;

	public ReadOperationsApi(ApiClient client) {
		this.client = client;
	}

	/**
	 * Returns the decoded result directly rather than a call; a failed request surfaces as the
	 * tsbulk ApiException.
	 */
	public TimeSeries retrieveTimeseries(String entity, String propertySetName, OffsetDateTime from, OffsetDateTime to,
			Integer limit, String select) throws ApiException {
		return client.invoke("GET", "/timeseries", query("entity", entity, "propertySetName", propertySetName, "from", from, "to",
				to, "limit", limit, "select", select), null, null, null, TimeSeries.class);
	}
}
