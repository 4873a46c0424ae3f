// Stand-in for the SolreVex Studio core: the studio's folders: the internal cache in the user folder, and the installation folder (the
// setting solrevex.home, else the working folder).
package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DirectoryService {

	public static final String INTERNAL_CACHE_BROWSER = "browser";

	private DirectoryService() {}

	public static Path resolveInternalCacheDir(String name) throws IOException {
		return Files.createDirectories(FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache").resolve(name));
	}

	public static Path resolveInstallationDir(String first, String... more) {
		String home = ParameterService.getParameterValue("solrevex.home");
		return Paths.get(home == null ? "." : home).resolve(Paths.get(first, more));
	}
}
