// Stand-in for the SolreVex Studio core: the usage statistics, which are only logged here (nothing is sent).
package com.solrevex.tools.usagestats;

import java.util.logging.Level;

import com.solrevex.tools.LogService;

public final class ActionStatisticsCollector {

	public static final ActionStatisticsCollector INSTANCE = new ActionStatisticsCollector();

	private ActionStatisticsCollector() {}

	public void log(String type, String value, String arg) {
		LogService.getRoot().log(Level.FINE, "usage: {0} {1} {2}", new Object[] { type, value, arg });
	}
}
