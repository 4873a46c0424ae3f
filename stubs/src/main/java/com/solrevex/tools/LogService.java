// Stand-in for the SolreVex Studio core: the studio's logger, on java.util.logging.
package com.solrevex.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	private LogService() {}

	public static Logger getRoot() {
		return ROOT;
	}

	public static Logger getGlobal() {
		return ROOT;
	}

	public static void log(Logger logger, Level level, String message) {
		logger.log(level, message);
	}

	/** The java.util.logging level value of warnings, for log(String, int). */
	public static final int WARNING = java.util.logging.Level.WARNING.intValue();
}
