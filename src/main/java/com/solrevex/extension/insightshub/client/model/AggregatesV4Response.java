package com.solrevex.extension.insightshub.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.model.Variable;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of the aggregates service (version 4): its intervals, each with start and end time and the aggregates of
 * each variable (the interval's other fields).
 */
public class AggregatesV4Response {

	private List<AggregateInterval> aggregates;

	public List<AggregateInterval> getAggregates() {
		return aggregates;
	}

	/** An interval: start and end time, the aggregates by variable name. */
	public static class AggregateInterval {

		private OffsetDateTime starttime;
		private OffsetDateTime endtime;
		private Map<String, Variable> properties = new LinkedHashMap<>();

		public OffsetDateTime getStarttime() {
			return starttime;
		}

		public OffsetDateTime getEndtime() {
			return endtime;
		}

		public Map<String, Variable> getProperties() {
			return properties;
		}
	}

	/** Reads an interval: starttime and endtime, every other object field as a variable's aggregates. */
	public static class AggregateIntervalTypeAdapterFactory implements TypeAdapterFactory {

		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!AggregateInterval.class.equals(type.getRawType())) {
				return null;
			}
			TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
			TypeAdapter<OffsetDateTime> times = gson.getAdapter(OffsetDateTime.class);
			TypeAdapter<Variable> variables = gson.getAdapter(Variable.class);
			return (TypeAdapter<T>) new TypeAdapter<AggregateInterval>() {

				@Override
				public void write(JsonWriter out, AggregateInterval interval) throws IOException {
					JsonObject object = new JsonObject();
					object.add("starttime", times.toJsonTree(interval.starttime));
					object.add("endtime", times.toJsonTree(interval.endtime));
					interval.properties.forEach((name, variable) -> object.add(name, variables.toJsonTree(variable)));
					elements.write(out, object);
				}

				@Override
				public AggregateInterval read(JsonReader in) throws IOException {
					JsonElement element = elements.read(in);
					if (element == null || element.isJsonNull()) {
						return null;
					}
					AggregateInterval interval = new AggregateInterval();
					for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
						if ("starttime".equals(field.getKey())) {
							interval.starttime = times.fromJsonTree(field.getValue());
						} else if ("endtime".equals(field.getKey())) {
							interval.endtime = times.fromJsonTree(field.getValue());
						} else if (field.getValue().isJsonObject()) {
							interval.properties.put(field.getKey(), variables.fromJsonTree(field.getValue()));
						}
					}
					return interval;
				}
			};
		}
	}

	/** Reads the answer field by field (its intervals through their own factory); other types are left to others. */
	public static class CustomTypeAdapterFactory implements TypeAdapterFactory {

		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			return AggregatesV4Response.class.equals(type.getRawType()) ? gson.getDelegateAdapter(this, type) : null;
		}
	}
}
