// Stand-in for the SolreVex Studio core: the studio's folders: extension work folders and the internal cache in the user
// folder, and the installation folder (the setting solrevex.home, else the working folder).
package com.solrevex.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DirectoryService {

	public static final String INTERNAL_CACHE_BROWSER = "browser";

	private DirectoryService() {}

	/** The work folder of an extension (in the user's studio folder), made where it is missing. */
	public static Path getExtensionWorkspaceDir(String extensionId) {
		File dir = new File(new File(FileSystemService.getUserSolreVexDir(), "workspace"), extensionId);
		dir.mkdirs();
		return dir.toPath();
	}

	/** The folder of the name in the internal cache, made where it is missing (a failure unchecked, as the studio's). */
	public static Path resolveInternalCacheDir(String name) {
		try {
			return Files.createDirectories(FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache").resolve(name));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public static Path resolveInstallationDir(String first, String... more) {
		String home = ParameterService.getParameterValue("solrevex.home");
		return Paths.get(home == null ? "." : home).resolve(Paths.get(first, more));
	}

	/** The file of the name in the user's studio folder. */
	public static Path resolveWorkingDir(String name) {
		File dir = FileSystemService.getUserSolreVexDir();
		dir.mkdirs();
		return dir.toPath().resolve(name);
	}
}
