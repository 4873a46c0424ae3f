// Stand-in for the SolreVex Studio core: the studio's folders in the user's home (system property solrevex.user.dir, by default ~/.solrevex).
package com.solrevex.tools;

import java.io.File;

public final class FileSystemService {

	private FileSystemService() {}

	public static File getUserSolreVexDir() {
		return new File(System.getProperty("solrevex.user.dir",
				System.getProperty("user.home") + File.separator + ".solrevex"));
	}

	/** The work folder of an extension, made if missing. */
	public static File getPluginSolreVexDir(String pluginId) {
		File dir = new File(new File(new File(getUserSolreVexDir(), "extensions"), "workspace"), pluginId);
		dir.mkdirs();
		return dir;
	}
}
