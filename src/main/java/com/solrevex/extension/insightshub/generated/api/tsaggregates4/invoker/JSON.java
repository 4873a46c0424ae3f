/*
 * Gson helpers: createGson gives a builder with HTML escaping off, so characters such as < and =
 * stay literal. The nested adapters write dates as ISO text and read them back, mapping JSON null
 * and Java null to each other.
 */
package com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Gson as the service clients use it, with the adapters of dates in ISO form.
 */
public final class JSON {

	private JSON() {
	}

	public static GsonBuilder createGson() {
		return new GsonBuilder().disableHtmlEscaping();
	}

	/** A nullable value read and written as text by the subclass. */
	private abstract static class TextAdapter<T> extends TypeAdapter<T> {

		abstract T parse(String text);

		abstract String format(T value);

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				out.value(format(value));
			}
		}

		@Override
		public T read(JsonReader in) throws IOException {
			// A JSON null must be consumed with nextNull or the reader stays on it; it never
			// reaches parse.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return parse(in.nextString());
		}
	}

	public static class OffsetDateTimeTypeAdapter extends TextAdapter<OffsetDateTime> {

		@Override
		OffsetDateTime parse(String text) {
			// Rewrites a trailing +0000 to Z because the ISO parser wants Z or +00:00, e.g.
			// 2024-03-01T10:00:00+0000 parses as 2024-03-01T10:00Z; other compact offsets such as
			// +0100 are not rewritten and fail to parse.
			return OffsetDateTime.parse(text.endsWith("+0000") ? text.substring(0, text.length() - 5) + "Z" : text);
		}

		@Override
		String format(OffsetDateTime value) {
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
		}
	}

	public static class LocalDateTypeAdapter extends TextAdapter<LocalDate> {

		@Override
		LocalDate parse(String text) {
			return LocalDate.parse(text);
		}

		@Override
		String format(LocalDate value) {
			return value.toString();
		}
	}

	public static class DateTypeAdapter extends TextAdapter<java.util.Date> {

		@Override
		java.util.Date parse(String text) {
			// The text must carry an offset; the result keeps only the instant.
			return java.util.Date.from(OffsetDateTime.parse(text).toInstant());
		}

		@Override
		String format(java.util.Date value) {
			// Always written in UTC with Z, whatever the default time zone.
			return DateTimeFormatter.ISO_INSTANT.format(value.toInstant());
		}
	}

	public static class SqlDateTypeAdapter extends TextAdapter<java.sql.Date> {

		@Override
		java.sql.Date parse(String text) {
			return java.sql.Date.valueOf(LocalDate.parse(text));
		}

		@Override
		String format(java.sql.Date value) {
			return value.toString();
		}
	}
}
