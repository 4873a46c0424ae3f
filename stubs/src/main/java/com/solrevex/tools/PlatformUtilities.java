// Stand-in for the SolreVex Studio core: the versions of the installed platform parts (the browser engine's is that of its stand-in).
package com.solrevex.tools;

public final class PlatformUtilities {

	private PlatformUtilities() {}

	public static String getJxVersion() {
		return "7";
	}

	/** The release version of the installed platform: the studio's version here. */
	public static String getReleaseVersion() {
		return com.solrevex.SolreVex.getVersion().toString();
	}
}
