package com.solrevex.extension.insightshub.util;

/**
 * Slashes of data lake paths.
 */
public final class PathUtils {

	private PathUtils() {
	}

	/** "a/b" becomes "/a/b"; null becomes "/". */
	public static String ensureLeadingSlash(String path) {
		if (path == null) {
			return "/";
		}
		return path.startsWith("/") ? path : "/" + path;
	}

	/** "/a/b/" becomes "a/b"; null becomes "". */
	public static String trimSlashes(String path) {
		if (path == null) {
			return "";
		}
		int start = 0;
		int end = path.length();
		while (start < end && path.charAt(start) == '/') {
			start++;
		}
		while (end > start && path.charAt(end - 1) == '/') {
			end--;
		}
		return path.substring(start, end);
	}

	/** "/TSI/d/2024-03-01/" gives "2024-03-01". */
	public static String extractLastPathSegment(String path) {
		String trimmed = trimSlashes(path);
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}
}
