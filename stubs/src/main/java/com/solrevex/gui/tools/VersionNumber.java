// Stand-in for the SolreVex Studio core: a version number major.minor.patch, compared part by part.
package com.solrevex.gui.tools;

public class VersionNumber implements Comparable<VersionNumber> {

	private final int major;
	private final int minor;
	private final int patch;
	private final String classifier;

	public VersionNumber(int major, int minor) {
		this(major, minor, 0);
	}

	public VersionNumber(int major, int minor, int patch) {
		this(major, minor, patch, null);
	}

	public VersionNumber(int major, int minor, int patch, String classifier) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.classifier = classifier;
	}

	/** Parses "1.2.3" or "1.2.3-SNAPSHOT"; missing parts are 0. */
	public VersionNumber(String version) {
		String[] mainAndClassifier = version.trim().split("-", 2);
		String[] parts = mainAndClassifier[0].split("\\.");
		this.major = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
		this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		this.classifier = mainAndClassifier.length > 1 ? mainAndClassifier[1] : null;
	}

	public int getMajorNumber() {
		return major;
	}

	public int getMinorNumber() {
		return minor;
	}

	public int getPatchLevel() {
		return patch;
	}

	public boolean isDevelopmentBuild() {
		return classifier != null && classifier.toUpperCase().contains("SNAPSHOT");
	}

	public boolean isSnapshot() {
		return isDevelopmentBuild();
	}

	public boolean isAtLeast(int major, int minor, int patch) {
		return isAtLeast(new VersionNumber(major, minor, patch));
	}

	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}

	public boolean isAbove(VersionNumber other) {
		return compareTo(other) > 0;
	}

	public boolean isAtLeastMinorVersionAbove(VersionNumber other) {
		return major > other.major || major == other.major && minor >= other.minor;
	}

	public String getShortLongVersion() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(VersionNumber o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		return c != 0 ? c : Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 1000 + minor) * 1000 + patch;
	}

	@Override
	public String toString() {
		return getShortLongVersion() + (classifier == null ? "" : "-" + classifier);
	}

	/** A text that is no version number. */
	public static class VersionNumberException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public VersionNumberException(String message) {
			super(message);
		}
	}

	/** "major.minor.patch". */
	public String getShortVersion() {
		return getMajorNumber() + "." + getMinorNumber() + "." + getPatchLevel();
	}
}
