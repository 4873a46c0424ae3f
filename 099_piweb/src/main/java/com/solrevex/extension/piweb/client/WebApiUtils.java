package com.solrevex.extension.piweb.client;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All kinds of static helper methods for the connection code.
 *
 */
public class WebApiUtils {

	/**
	 * Pattern for matching integer intervals, e.g. {@code 10s}.
	 */
	static final Pattern INTEGER_INTERVAL = Pattern.compile("^\\s*([1-9][0-9]*)(ms|s|m|h|d|w)\\s*$");

	/**
	 * Throwing here also blocks creating an instance through reflection.
	 */
	private WebApiUtils() {
		throw new AssertionError("Initialization of static utility class.");
	}

	/**
	 * Fills a backslash separated path with the provided elements.
	 *
	 * @param root
	 * 		the root path
	 * @param elements
	 * 		path elements
	 * @return the filled path
	 */
	public static String getPath(String root, String... elements) {
		// Joined with a single backslash, e.g. getPath(" a\\ ", "b") gives a\b. An empty element
		// still adds a segment, so the result holds two backslashes in a row.
		StringJoiner joiner = new StringJoiner("\\");
		joiner.add(getPathElement(root));
		// A null varargs array yields only the root element.
		if (elements != null) {
			for (String element : elements) {
				joiner.add(getPathElement(element));
			}
		}
		return joiner.toString();
	}

	/**
	 * Trims and removes all backslashes from the string.
	 */
	private static String getPathElement(String element) {
		// Trimming comes first, so a backslash surrounded by spaces is removed as well.
		return element.trim().replace("\\", "");
	}

	/**
	 * Decodes UTF-8 encoded web ids. The other web ids get returned.
	 */
	public static String decodeWebId(String id) {
		// Skips the four-character prefix that WebIdBuilder writes: type, version and a
		// two-character marker. "P1" is a PATH_ONLY id of version 1, whose remainder is the Base64
		// name payload.
		if (id.startsWith("P1")) {
			byte[] utf8 = Base64.getUrlDecoder().decode(id.substring(4));
			return new String(utf8, StandardCharsets.UTF_8);
		} else {
			return id;
		}
	}

	/**
	 * Returns the {@link Duration} corresponding to the specified time {@code interval} string. The following units
	 * are supported: milliseconds, seconds, minutes, hours, days and weeks. Fractional periods are not supported.
	 *
	 * @param interval
	 * 		the string to parse
	 * @return the corresponding duration
	 * @throws ConversionException
	 * 		if parsing the integer interval fails
	 */
	public static Duration parseInterval(String interval) throws ConversionException {
		// The pattern needs a first digit from 1 to 9, so zero, leading zeros, signs and fractions
		// go to the ConversionException branch. Spaces around the value are allowed.
		Matcher matcher = INTEGER_INTERVAL.matcher(interval);
		if (matcher.matches()) {
			// A digit string beyond the long range makes parseLong throw NumberFormatException.
			// Very large values can also make the Duration factories throw ArithmeticException.
			long value = Long.parseLong(matcher.group(1));
			String timeUnit = matcher.group(2);
			switch (timeUnit) {
				case "ms":
					return Duration.ofMillis(value);
				case "s":
					return Duration.ofSeconds(value);
				case "m":
					return Duration.ofMinutes(value);
				case "h":
					return Duration.ofHours(value);
				case "d":
					return Duration.ofDays(value);
				case "w":
					return Duration.ofDays(7 * value);
				default:
					// Unreachable while the pattern admits only the six units listed above.
					throw new AssertionError("Unsupported time unit.");
			}
		} else {
			throw new ConversionException(String.format("Unsupported time interval '%s'.", interval));
		}
	}

	/**
	 * Returns the next time step given the start, end and step size, looking backwards if the range is inverted.
	 * The step result is clamped to the interval. It is not checked whether the step size is valid or not.
	 *
	 * @param startTime
	 * 		the start instant
	 * @param endTime
	 * 		the end instant
	 * @param stepSize
	 * 		the step size
	 * @return the next time step
	 */
	public static Instant nextStep(Instant startTime, Instant endTime, Duration stepSize) {
		// Equal instants take the backward branch, and the result is endTime.
		if (startTime.isBefore(endTime)) {
			Instant next = startTime.plus(stepSize);
			// E.g. start 10:04, end 10:05 and step 2m gives 10:05, not 10:06.
			return next.isBefore(endTime) ? next : endTime;
		} else {
			Instant next = startTime.minus(stepSize);
			return next.isAfter(endTime) ? next : endTime;
		}
	}

	/**
	 * Computes the progress through a time interval. The instants do not necessarily be inside the interval.
	 *
	 * @param start
	 * 		the range start
	 * @param current
	 * 		the current instant
	 * @param end
	 * 		the range end
	 * @return the progress in [0,1] or maybe NaN if the range is empty
	 */
	public static double computeProgress(Instant start, Instant current, Instant end) {
		// Both spans are absolute, so the direction of the range does not matter. E.g. start 0 ms,
		// end 100 ms and current 25 ms gives (100 - 75) / 100 = 0.25.
		double range = Duration.between(start, end).abs().toMillis();
		double remaining = Duration.between(current, end).abs().toMillis();
		// start equal to end gives 0/0, which is NaN.
		return (range - remaining) / range;
	}

}
