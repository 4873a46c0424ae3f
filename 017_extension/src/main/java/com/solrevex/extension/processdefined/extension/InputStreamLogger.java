package com.solrevex.extension.processdefined.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for logging input streams while filtering out specific log messages.
 *
 * This class provides a method to log the content of an input stream to a {@link Logger}.
 * It filters out specific deprecated feature warnings from Gradle.
 */
final class InputStreamLogger {

    private static final String FILTER1 = "Deprecated Gradle features were used in this build, making it incompatible with Gradle 5.0.";
    private static final String FILTER2 = "See https://docs.gradle.org/4.6/userguide/command_line_interface.html#sec:command_line_warnings";
    private static final String FILTER3 = "The ConfigurableReport.setDestination(Object) method has been deprecated and is scheduled to be removed in Gradle 5.0. Please use the method ConfigurableReport.setDestination(File) instead.";
    private static final String FILTER4 = "The Task.leftShift(Closure) method has been deprecated and is scheduled to be removed in Gradle 5.0. Please use Task.doLast(Action) instead.";
    /**
     * Only exact whole-line matches are dropped; any change in spacing or wording lets the line
     * through to the log.
     */
    private static final Set<String> FILTER_SET = new HashSet<>(Arrays.asList(FILTER1, FILTER2, FILTER3, FILTER4));

    private InputStreamLogger() {}

    /**
     * Logs the content of the provided input stream using the specified logger.
     *
     * @param stream The input stream to log.
     * @param logger The logger to use for logging.
     */
    static void log(final InputStream stream, final Logger logger) {
        // Reading runs on its own thread so log returns at once. The reader, and with it the
        // stream, is closed at end of stream or when a read fails.
        final Runnable outputReader = () -> {
            try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (!FILTER_SET.contains(line)) {
                        logger.log(Level.INFO, line);
                    }
                }
            } catch (IOException ignore) {
                // If the stream cannot be read, we can't log it.
            }
        };
        final Thread outputReaderThread = new Thread(outputReader);
        // As a daemon, an unfinished reader never keeps the JVM alive, so lines not yet read at
        // exit are lost.
        outputReaderThread.setDaemon(true);
        outputReaderThread.start();
    }
}
