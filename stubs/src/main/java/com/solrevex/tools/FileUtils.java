// Stand-in for the SolreVex Studio core: file name helpers.
package com.solrevex.tools;

public final class FileUtils {

	private FileUtils() {}

	/** The text after the last dot of the name, or "" where it has none. */
	public static String getSuffixFromFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}
}
