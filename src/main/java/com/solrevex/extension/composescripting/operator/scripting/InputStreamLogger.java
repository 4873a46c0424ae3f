/*
 * Forwards each line read from a stream, such as a process output, to a logger at INFO level. The
 * reading runs on its own daemon thread, so the caller is not blocked.
 */
package com.solrevex.extension.composescripting.operator.scripting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class InputStreamLogger {

	private InputStreamLogger() {

	}

	public static void log(final InputStream stream, Logger logger) {
		// Prepare the output reader
		Runnable outputReader = new Runnable() {
			public void run() {
				String line;
				// The stream is decoded as UTF-8 and closed by try-with-resources once reading
				// ends.
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
					while ((line = bufferedReader.readLine()) != null) {
						logger.log(Level.INFO, line);}
				}catch (IOException e) {
				}
			}
		};

		// Start the output reader
		Thread outputReaderThread = new Thread(outputReader);
		// As a daemon, the reader thread does not keep the JVM running after other threads finish.
		outputReaderThread.setDaemon(true);
		outputReaderThread.start();
	}
}
