// Stand-in for the SolreVex Studio core: the cached copies of a connection's library files (the stand-in uses the files in place).
package com.solrevex.connection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

public final class ConnectionInformationFileUtils {

	private ConnectionInformationFileUtils() {}

	public static List<Path> getOrCreateCacheFiles(Path file) throws IOException {
		if (!Files.exists(file)) {
			throw new NoSuchFileException(file.toString());
		}
		return List.of(file);
	}
}
