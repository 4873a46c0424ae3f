package com.solrevex.extension.insightshub.operator.parameter;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The date form of the operators' parameters (yyyy-MM-dd HH:mm:ss, milliseconds optional) and the ISO form the
 * services take and give.
 */
public final class ParameterUtils {

	public static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

	private ParameterUtils() {
	}

	/** The instant in ISO form, e.g. 2024-03-01T10:00:00Z; null stays null. */
	public static String toIsoString(ZonedDateTime dateTime) {
		return dateTime == null ? null : DateTimeFormatter.ISO_INSTANT.format(dateTime);
	}

	/** An ISO date and time with offset (e.g. 2024-03-01T10:00:00Z); null or blank gives null. */
	public static OffsetDateTime toOffsetDateTime(String isoDateTime) {
		return isoDateTime == null || isoDateTime.isBlank() ? null : OffsetDateTime.parse(isoDateTime.trim());
	}
}
