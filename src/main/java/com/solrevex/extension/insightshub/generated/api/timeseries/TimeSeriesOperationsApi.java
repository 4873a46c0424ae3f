/*
 * Reads the time series points of one entity and property set by a single GET through the shared
 * ApiClient. Returns them as TimeSeriesDataItem objects, whose JSON is read by that class's own
 * adapter.
 */
package com.solrevex.extension.insightshub.generated.api.timeseries;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.timeseries.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.timeseries.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem;
import com.google.gson.reflect.TypeToken;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Reads the time series of an entity's property set (aspect) between two times, or its latest value.
 */
public class TimeSeriesOperationsApi {

	private final ApiClient client;

	public TimeSeriesOperationsApi(ApiClient client) {
		this.client = client;
	}

	public List<TimeSeriesDataItem> retrieveTimeseries(String entityId, String propertySetName, OffsetDateTime from,
			OffsetDateTime to, Integer limit, String select, String sort, Boolean latestValue) throws ApiException {
		// Both path segments are escaped separately. The TypeToken subclass captures
		// List<TimeSeriesDataItem>, a generic type no Class literal can express, and the time
		// bounds go to query as OffsetDateTime objects.
		return client.invoke("GET", "/timeseries/" + escape(entityId) + "/" + escape(propertySetName), query("from", from, "to", to,
				"limit", limit, "select", select, "sort", sort, "latestValue", latestValue), null, null, null,
				new TypeToken<List<TimeSeriesDataItem>>() {}.getType());
	}
}
