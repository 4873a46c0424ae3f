// Stand-in for the SolreVex Studio core: temporary files, deleted when the program ends.
package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TempFileTools {

	private TempFileTools() {}

	public static Path createTempFile(String prefix, String suffix) throws IOException {
		Path file = Files.createTempFile(prefix, suffix);
		file.toFile().deleteOnExit();
		return file;
	}

	/** Deletes the file or folder (with all it holds) when the program ends. */
	public static void registerCleanup(Path path) {
		ShutdownHooks.addShutdownHook(() -> FileUtils.deleteQuietly(path.toFile()));
	}
}
