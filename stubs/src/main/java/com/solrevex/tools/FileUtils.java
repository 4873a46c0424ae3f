// Stand-in for the SolreVex Studio core: file name helpers.
package com.solrevex.tools;

public final class FileUtils {

	private FileUtils() {}

	/** The stream's text (UTF-8), read to its end. */
	public static String readText(java.io.InputStream in) throws java.io.IOException {
		return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The name without the text from its last dot on (the name itself where it has no dot). */
	public static String removeSuffix(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The text after the last dot of the name, or "" where it has none. */
	public static String getSuffixFromFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}

	/** Deletes the file or folder with all it holds; whether it is gone. */
	public static boolean deleteQuietly(java.io.File file) {
		if (file == null) {
			return false;
		}
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				deleteQuietly(child);
			}
		}
		return file.delete() || !file.exists();
	}

	public static boolean deleteQuietly(java.nio.file.Path path) {
		return path != null && deleteQuietly(path.toFile());
	}
}
