package com.solrevex.extension.piweb.client;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class containing static helper methods for accessing the PI Web API.
 */
public class WebApiUtils {

    /**
     * The leading [1-9] rejects zero and leading zeros. Units are case-sensitive.
     */
    static final Pattern INTEGER_INTERVAL = Pattern.compile("^\\s*([1-9][0-9]*)(ms|s|m|h|d|w)\\s*$");

    /**
     * Utility class. No instances allowed.
     */
    private WebApiUtils() {
        throw new AssertionError("Initialization of static utility class.");
    }

    /**
     * Generate an AF path by {@code \}-separated joining of a root and optional sub-path elements.
     * This also simplifies the usage of {@code /} as delimiter by automatically replacing all
     * occurrences.
     *
     * @param root the AF path root
     * @param elements optional sub-level structures
     * @return the AF path representation
     */
    public static String getPath(String root, String... elements) {
        StringJoiner joiner = new StringJoiner("\\");
        joiner.add(root.trim());
        if (elements != null) {
            for (String p : elements) {
                joiner.add(p.trim());
            }
        }
        // Runs of backslashes and slashes collapse into one backslash, pipes are kept, and then
        // a single leading or trailing one is stripped. Example:
        // getPath("/db/", "a//b") joins to "/db/\a//b" and returns "db\a\b". Null elements are
        // skipped, but a null root or element throws NullPointerException.
        return joiner.toString()
                .replaceAll("[\\\\/]+", "\\\\")
                .replaceAll("^\\\\|\\\\$", "");
    }

    /**
     * Decodes WebIDs starting with {@code P1} by Base64-decoding everything after the four
     * character header.
     *
     * @param id WebID
     * @return decoded WebID if {@code id} is a valid encoded WebID, otherwise {@code id}
     */
    public static String decodeWebId(String id) {
        if (id.startsWith("P1")) {
            // Skips the four-character header. Throws StringIndexOutOfBoundsException if the id is
            // shorter than four characters, and IllegalArgumentException if the rest is not valid
            // Base64.
            byte[] utf8 = Base64.getUrlDecoder().decode(id.substring(4));
            return new String(utf8, StandardCharsets.UTF_8);
        } else {
            return id;
        }
    }

    /**
     * Converts a {@link String} to a {@link Duration}. Must be of the following format:
     * {@code <number><unit>} with {@code number} being a positive integer and {@code unit} one of the following:
     * <ul>
     *     <li>ms - milliseconds</li>
     *     <li>s - seconds</li>
     *     <li>m - minutes</li>
     *     <li>h - hours</li>
     *     <li>d - days</li>
     *     <li>w - weeks</li>
     * </ul>
     *
     * @param interval the {@link String} representing the time interval
     * @return the {@link Duration}
     * @throws ConversionException if the interval does not match the supported format
     */
    public static Duration parseInterval(String interval) throws ConversionException {
        Matcher matcher = INTEGER_INTERVAL.matcher(interval);
        if (matcher.matches()) {
            // A digit run too long for a long throws NumberFormatException, not
            // ConversionException.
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
                    // Unreachable, because the pattern admits only the listed units.
                    throw new AssertionError("Unsupported time unit.");
            }
        }
        throw new ConversionException(String.format("Unsupported time interval '%s'.", interval));
    }

    /**
     * Compute the next step for a given time window. Returns the given {@code endTime} if the
     * resulting step exceeds the {@code endTime}.
     *
     * @param startTime the next start time of the window
     * @param endTime the end time of the window
     * @param stepSize the wanted step
     * @return the time of one step away without exceeding the given {@code endTime}
     */
    public static Instant nextStep(Instant startTime, Instant endTime, Duration stepSize) {
        // Works in both directions. When start equals end, the else branch returns endTime.
        // Example: start 10:00, end 10:05, step 2m gives 10:02, and from 10:04 it gives 10:05.
        if (startTime.isBefore(endTime)) {
            Instant next = startTime.plus(stepSize);
            return next.isBefore(endTime) ? next : endTime;
        } else {
            Instant next = startTime.minus(stepSize);
            return next.isAfter(endTime) ? next : endTime;
        }
    }

    /**
     * Compute the progress for a given time window.
     *
     * @param start the start time of the window
     * @param current the current time of the window
     * @param end the end time of the window
     * @return the progress as a fraction in the range of 0 to 1
     */
    public static double computeProgress(Instant start, Instant current, Instant end) {
        double range = Duration.between(start, end).abs().toMillis();
        double remaining = Duration.between(current, end).abs().toMillis();
        // A zero-length window yields 0/0, which is NaN. Example: start 0s, current 30s, end 120s
        // gives (120000 - 90000) / 120000 = 0.25.
        return (range - remaining) / range;
    }
}
