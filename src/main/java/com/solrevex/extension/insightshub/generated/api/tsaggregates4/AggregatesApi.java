package com.solrevex.extension.insightshub.generated.api.tsaggregates4;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.ApiClient;

import java.math.BigDecimal;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Aggregates of an asset's aspect per interval (intervalValue intervalUnit) between two times.
 */
public class AggregatesApi {

	private final ApiClient client;

	public AggregatesApi(ApiClient client) {
		this.client = client;
	}

	/** The call asking for the aggregates; the caller executes it (the callback is not used). */
	public Call retrieveAggregatesCall(String assetId, String aspectName, String from, String to, BigDecimal intervalValue,
			String intervalUnit, String select, String count, Callback callback) {
		return client.buildCall("GET", "/aggregates", query("assetId", assetId, "aspectName", aspectName, "from", from, "to", to,
				"intervalValue", intervalValue, "intervalUnit", intervalUnit, "select", select, "count", count), null, null, null);
	}
}
