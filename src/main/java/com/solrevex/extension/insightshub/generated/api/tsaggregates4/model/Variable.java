package com.solrevex.extension.insightshub.generated.api.tsaggregates4.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.time.OffsetDateTime;

/**
 * The aggregates of a variable in an interval: values, counts by quality, the times of the extremes, the standard
 * deviation.
 */
public class Variable {

	private Double average;
	private Double sum;
	private Double minvalue;
	private Double maxvalue;
	private Double firstvalue;
	private Double lastvalue;
	private Long countgood;
	private Long countuncertain;
	private Long countbad;
	private OffsetDateTime mintime;
	private OffsetDateTime maxtime;
	private OffsetDateTime firsttime;
	private OffsetDateTime lasttime;
	private Double sd;

	public Double getAverage() {
		return average;
	}

	public Double getSum() {
		return sum;
	}

	public Double getMinvalue() {
		return minvalue;
	}

	public Double getMaxvalue() {
		return maxvalue;
	}

	public Double getFirstvalue() {
		return firstvalue;
	}

	public Double getLastvalue() {
		return lastvalue;
	}

	public Long getCountgood() {
		return countgood;
	}

	public Long getCountuncertain() {
		return countuncertain;
	}

	public Long getCountbad() {
		return countbad;
	}

	public OffsetDateTime getMintime() {
		return mintime;
	}

	public OffsetDateTime getMaxtime() {
		return maxtime;
	}

	public OffsetDateTime getFirsttime() {
		return firsttime;
	}

	public OffsetDateTime getLasttime() {
		return lasttime;
	}

	public Double getSd() {
		return sd;
	}

	/** Reads variables field by field (with the Gson's date adapters); other types are left to other factories. */
	public static class CustomTypeAdapterFactory implements TypeAdapterFactory {

		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			return Variable.class.equals(type.getRawType()) ? gson.getDelegateAdapter(this, type) : null;
		}
	}
}
