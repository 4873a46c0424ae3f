// Stand-in for the SolreVex Studio core: the operating system the program runs on.
package com.solrevex.tools;

import java.util.Locale;

public final class SystemInfoUtilities {

	public enum OperatingSystem {
		WINDOWS, OSX, UNIX, OTHER
	}

	private SystemInfoUtilities() {}

	public static OperatingSystem getOperatingSystem() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.startsWith("windows")) {
			return OperatingSystem.WINDOWS;
		} else if (name.startsWith("mac")) {
			return OperatingSystem.OSX;
		} else if (name.contains("nux") || name.contains("nix")) {
			return OperatingSystem.UNIX;
		}
		return OperatingSystem.OTHER;
	}
}
