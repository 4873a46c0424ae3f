// Stand-in for the SolreVex Studio core: the studio's logger, on java.util.logging.
package com.solrevex.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	public static Logger getRoot() {
		return ROOT;
	}

	/** The names of the log verbosity levels, from everything (0) to nothing (9). */
	public static final String[] LOG_VERBOSITY_NAMES = { "all", "finest", "finer", "fine", "config", "info", "warning", "severe", "maximal", "off" };

	private static final Level[] VERBOSITY_LEVELS = { Level.ALL, Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO, Level.WARNING,
			Level.SEVERE, Level.SEVERE, Level.OFF };

	private static final LogService GLOBAL = new LogService(Logger.getLogger("com.solrevex.global"));

	private final Logger logger;

	private LogService(Logger logger) {
		this.logger = logger;
	}

	/** The global log, whose verbosity processes set. */
	public static LogService getGlobal() {
		return GLOBAL;
	}

	/** Sets the verbosity (an index of {@link #LOG_VERBOSITY_NAMES}) of this log. */
	public void setVerbosityLevel(int level) {
		logger.setLevel(VERBOSITY_LEVELS[level]);
	}

	public static void log(Logger logger, Level level, String message) {
		logger.log(level, message);
	}

	/** The java.util.logging level value of warnings, for log(String, int). */
	public static final int WARNING = java.util.logging.Level.WARNING.intValue();
}
