// Stand-in for the SolreVex Studio core: the one manager of the studio's licence constraints; it holds no licence.
package com.solrevex.altair.license;

public final class StudioConstraintsManager {

	private static final StudioConstraintsManager INSTANCE = new StudioConstraintsManager();

	private StudioConstraintsManager() {}

	public static StudioConstraintsManager getInstance() {
		return INSTANCE;
	}

	/** Whether the active licence is one of the studio's own licences; without any licence the studio runs on its own free licence. */
	public static boolean isSolreVexLicense() {
		return true;
	}
}
