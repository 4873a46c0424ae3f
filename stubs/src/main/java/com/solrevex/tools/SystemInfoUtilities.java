// Stand-in for the SolreVex Studio core: what system the studio runs on.
package com.solrevex.tools;

import java.util.Locale;

public final class SystemInfoUtilities {

	public enum OperatingSystem {
		WINDOWS, OSX, UNIX, SOLARIS, OTHER
	}

	private SystemInfoUtilities() {}

	public static OperatingSystem getOperatingSystem() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OperatingSystem.WINDOWS;
		} else if (name.contains("mac")) {
			return OperatingSystem.OSX;
		} else if (name.contains("nux") || name.contains("nix") || name.contains("aix")) {
			return OperatingSystem.UNIX;
		} else if (name.contains("sunos")) {
			return OperatingSystem.SOLARIS;
		}
		return OperatingSystem.OTHER;
	}
}
