// Stand-in for the SolreVex Studio core: the one manager of the studio's licence constraints; it holds no licence.
package com.solrevex.altair.license;

public final class StudioConstraintsManager {

	private static final StudioConstraintsManager INSTANCE = new StudioConstraintsManager();

	private StudioConstraintsManager() {}

	public static StudioConstraintsManager getInstance() {
		return INSTANCE;
	}
}
