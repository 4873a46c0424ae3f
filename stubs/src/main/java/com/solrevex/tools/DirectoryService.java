// Stand-in for the SolreVex Studio core: the studio's folders.
package com.solrevex.tools;

import java.io.File;
import java.nio.file.Path;

public final class DirectoryService {

	private DirectoryService() {}

	/** The work folder of an extension (in the user's studio folder), made where it is missing. */
	public static Path getExtensionWorkspaceDir(String extensionId) {
		File dir = new File(new File(FileSystemService.getUserSolreVexDir(), "workspace"), extensionId);
		dir.mkdirs();
		return dir.toPath();
	}
}
