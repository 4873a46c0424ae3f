// Stand-in for the SolreVex Studio core: something that logs messages (an operator's log).
package com.solrevex.tools;

public interface LoggingHandler {

	void log(String message);

	/** Logs at a java.util.logging level value (e.g. {@link LogService#WARNING}). */
	void log(String message, int level);
}
