// Stand-in for the SolreVex Studio core: the version an operator's behaviour is kept compatible with.
package com.solrevex.operator;

import com.solrevex.gui.tools.VersionNumber;

public class OperatorVersion extends VersionNumber {

	public OperatorVersion(int major, int minor, int patch) {
		super(major, minor, patch);
	}

	/** Parses "1.2.3"; a text that is no version number gives a VersionNumberException. */
	public OperatorVersion(String version) throws VersionNumberException {
		super(parse(version));
	}

	private static String parse(String version) throws VersionNumberException {
		if (version == null || !version.trim().matches("\\d+(\\.\\d+){0,2}(-.*)?")) {
			throw new VersionNumberException("Not a version number: " + version);
		}
		return version;
	}

	public static OperatorVersion asNewOperatorVersion(VersionNumber version) {
		return new OperatorVersion(version.getMajorNumber(), version.getMinorNumber(), version.getPatchLevel());
	}

	/** True if this version is the given one or older. */
	public boolean isAtMost(OperatorVersion other) {
		return compareTo(other) <= 0;
	}

	public String getLongVersion() {
		return getMajorNumber() + "." + getMinorNumber() + "." + getPatchLevel();
	}
}
