// Stand-in for the SolreVex Studio core: the usage statistics; here every event goes to the log.
package com.solrevex.tools.usagestats;

import java.util.logging.Level;

import com.solrevex.tools.LogService;

public enum ActionStatisticsCollector {

	INSTANCE;

	public static ActionStatisticsCollector getInstance() {
		return INSTANCE;
	}

	public void log(String type, String value, String arg) {
		LogService.getRoot().log(Level.FINE, "Usage: {0} {1} {2}", new Object[] { type, value, arg });
	}

	public void logHTML5VisualizationBrowserSetupTestStarted(String test) {
		log("html5_visualization", "browser_setup_test_started", test);
	}

	public void logHTML5VisualizationBrowserSetupTestFinished(String test, boolean success) {
		log("html5_visualization", "browser_setup_test_finished", test + "|" + success);
	}

	public void logHTML5VisualizationBrowserException(Throwable t) {
		log("html5_visualization", "browser_exception", String.valueOf(t));
	}

	public void logHTML5VisualizationSuccess(java.util.List<String> plotTypes) {
		log("html5_visualization", "success", String.valueOf(plotTypes));
	}

	public void logHTML5VisualizationFailure(java.util.List<String> plotTypes, Throwable t) {
		log("html5_visualization", "failure", plotTypes + "|" + t);
	}

	public void logHTML5VisualizationException(java.util.List<String> plotTypes, Throwable t) {
		log("html5_visualization", "exception", plotTypes + "|" + t);
	}

	public void logRowLimitExceeded() {
		log("row-limit", "exceeded", null);
	}

	public void startTimer(Object identifier, String type, String value, String arg) {
		log(type, value + "_start", String.valueOf(identifier));
	}

	public void stopTimer(Object identifier) {
		log("timer", "stop", String.valueOf(identifier));
	}
}
