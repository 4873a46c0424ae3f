// Stand-in for the SolreVex Studio core: the user's studio folder, named by the setting solrevex.user.dir (default: .SolreVex in the home folder).
package com.solrevex.tools;

import java.io.File;

public final class FileSystemService {

	public static final String PROPERTY_USER_DIR = "solrevex.user.dir";

	private FileSystemService() {}

	/** The user's studio folder, made where it is missing. */
	public static File getUserSolreVexDir() {
		String setting = System.getProperty(PROPERTY_USER_DIR);
		File dir = setting != null && !setting.trim().isEmpty() ? new File(setting.trim())
				: new File(System.getProperty("user.home"), ".SolreVex");
		dir.mkdirs();
		return dir;
	}

	/** A configuration file of the user's studio folder (not made). */
	public static File getUserConfigFile(String name) {
		return new File(getUserSolreVexDir(), name);
	}

	/** The work folder of an extension, made if missing. */
	public static File getPluginSolreVexDir(String pluginId) {
		File dir = new File(new File(new File(getUserSolreVexDir(), "extensions"), "workspace"), pluginId);
		dir.mkdirs();
		return dir;
	}
}
