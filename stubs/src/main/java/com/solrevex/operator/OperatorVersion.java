// Stand-in for the SolreVex Studio core: the version of an operator's behaviour that a process asks for.
package com.solrevex.operator;

public class OperatorVersion implements Comparable<OperatorVersion> {

	private final int major;
	private final int minor;
	private final int patch;

	public OperatorVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Parses "major.minor.patch" (missing parts are 0). */
	public static OperatorVersion parse(String version) {
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[3];
		for (int i = 0; i < Math.min(3, parts.length); i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return new OperatorVersion(numbers[0], numbers[1], numbers[2]);
	}

	public boolean isAtLeast(OperatorVersion other) {
		return compareTo(other) >= 0;
	}

	public boolean isAtMost(OperatorVersion other) {
		return compareTo(other) <= 0;
	}

	@Override
	public int compareTo(OperatorVersion o) {
		if (major != o.major) {
			return Integer.compare(major, o.major);
		}
		if (minor != o.minor) {
			return Integer.compare(minor, o.minor);
		}
		return Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OperatorVersion && compareTo((OperatorVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 1000 + minor) * 1000 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
