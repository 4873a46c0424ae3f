package com.solrevex.extension.insightshub.generated.api.tsaggregates.model;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * An interval of aggregates (older API): its start and end, the aggregates per variable in the other fields.
 */
public class Aggregates {

	private OffsetDateTime starttime;
	private OffsetDateTime endtime;
	private Map<String, Object> additionalProperties;

	public OffsetDateTime getStarttime() {
		return starttime;
	}

	public OffsetDateTime getEndtime() {
		return endtime;
	}

	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}
}
