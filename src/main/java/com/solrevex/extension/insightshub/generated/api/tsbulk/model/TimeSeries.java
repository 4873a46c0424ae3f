package com.solrevex.extension.insightshub.generated.api.tsbulk.model;

import java.util.List;
import java.util.Map;

/**
 * A bulk read: its records, each a map of the fields (_time and the variables).
 */
public class TimeSeries {

	private List<Map<String, Object>> records;

	public List<Map<String, Object>> getRecords() {
		return records;
	}
}
