// Stand-in for the SolreVex Studio core: the file suffixes of folder repositories whose files are compared as text.
package com.solrevex.repository.versioned;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FilesystemRepositoryUtils {

	private static final Set<String> TEXTUAL_DIFF_SUFFIXES = ConcurrentHashMap.newKeySet();

	private FilesystemRepositoryUtils() {}

	public static void addTextualDiffSuffix(String suffix) {
		TEXTUAL_DIFF_SUFFIXES.add(suffix);
	}

	public static boolean isTextualDiffSuffix(String suffix) {
		return TEXTUAL_DIFF_SUFFIXES.contains(suffix);
	}
}
