package com.solrevex.extension.keras.general;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

/**
 * Tests a Python for Keras: it must run and import keras.
 */
public enum KerasSetupTester {

	INSTANCE;

	private static final String CHECK = "import keras; print(keras.__version__)";
	private static final long TIMEOUT_SECONDS = 120;

	/**
	 * Runs the Python at the path on a script that imports keras.
	 *
	 * @return success with the Keras version, or failure with what went wrong
	 */
	public ActionResult scriptingSetupTest(String path) {
		try {
			Process process = new ProcessBuilder(path, "-c", CHECK).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try {
					process.getInputStream().transferTo(out);
				} catch (IOException e) {
					// the output ends when the process goes away
				}
			});
			reader.setDaemon(true);
			reader.start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return new SimpleActionResult("The Python at " + path + " did not answer in time.", ActionResult.Result.FAILURE);
			}
			reader.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
			String output = out.toString(StandardCharsets.UTF_8).trim();
			if (process.exitValue() != 0) {
				return new SimpleActionResult("Keras cannot be imported with " + path + ": " + output, ActionResult.Result.FAILURE);
			}
			String[] lines = output.split("\\R");
			return new SimpleActionResult("Keras " + lines[lines.length - 1], ActionResult.Result.SUCCESS);
		} catch (IOException e) {
			return new SimpleActionResult("The Python at " + path + " cannot be run: " + e.getMessage(), ActionResult.Result.FAILURE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new SimpleActionResult("The test was interrupted.", ActionResult.Result.FAILURE);
		}
	}

	/** An action to offer beside the test's message; there is none. */
	public ResourceAction showActionLink() {
		return null;
	}
}
