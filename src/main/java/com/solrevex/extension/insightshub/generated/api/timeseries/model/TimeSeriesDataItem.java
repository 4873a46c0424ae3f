/*
 * A time series point whose JSON object mixes a _time field with arbitrary variable fields. The
 * class-level JsonAdapter makes Gson use Adapter for this type. Its read splits _time into time
 * and keeps every other field, in order, in additionalProperties; its write rebuilds one object
 * with _time first.
 */
package com.solrevex.extension.insightshub.generated.api.timeseries.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A point of a time series: its time (JSON field _time) and its variables' values (the other fields).
 */
@JsonAdapter(TimeSeriesDataItem.Adapter.class)
public class TimeSeriesDataItem {

	private OffsetDateTime time;
	/**
	 * Insertion-ordered and never null; getAdditionalProperties returns the live map, so changes
	 * to it change the item.
	 */
	private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

	public OffsetDateTime getTime() {
		return time;
	}

	public void setTime(OffsetDateTime time) {
		this.time = time;
	}

	public TimeSeriesDataItem putAdditionalProperty(String key, Object value) {
		additionalProperties.put(key, value);
		return this;
	}

	public Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	public Object getAdditionalProperty(String key) {
		return additionalProperties.get(key);
	}

	/** Reads and writes the item as one JSON object. */
	public static class Adapter extends TypeAdapter<TimeSeriesDataItem> {

		private static final Gson GSON = new Gson();

		@Override
		public void write(JsonWriter out, TimeSeriesDataItem item) throws IOException {
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("_time", item.time == null ? null : item.time.toString());
			// An additional property named _time would overwrite the entry put just before.
			fields.putAll(item.additionalProperties);
			GSON.toJson(fields, new TypeToken<Map<String, Object>>() {}.getType(), out);
		}

		@Override
		public TimeSeriesDataItem read(JsonReader in) throws IOException {
			// Gson reads untyped numbers as Double, so 42 arrives as 42.0, and nested objects
			// arrive as maps; for example {"_time": ..., "temp": 21.5} yields time set and
			// additionalProperties {temp=21.5}.
			Map<String, Object> fields = GSON.fromJson(in, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
			TimeSeriesDataItem item = new TimeSeriesDataItem();
			fields.forEach((key, value) -> {
				if ("_time".equals(key)) {
					// A text not in ISO offset form makes OffsetDateTime.parse throw.
					item.setTime(value == null ? null : OffsetDateTime.parse(value.toString()));
				} else {
					item.putAdditionalProperty(key, value);
				}
			});
			return item;
		}
	}
}
