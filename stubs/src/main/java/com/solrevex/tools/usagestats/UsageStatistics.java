// Stand-in for the SolreVex Studio core: the usage statistics store; saving only logs (nothing is sent).
package com.solrevex.tools.usagestats;

import java.util.logging.Level;

import com.solrevex.tools.LogService;

public final class UsageStatistics {

	private static final UsageStatistics INSTANCE = new UsageStatistics();

	private UsageStatistics() {}

	public static UsageStatistics getInstance() {
		return INSTANCE;
	}

	public void save() {
		LogService.getRoot().log(Level.FINE, "Usage statistics saved");
	}
}
