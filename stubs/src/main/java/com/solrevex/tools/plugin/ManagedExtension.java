// Stand-in for the SolreVex Studio core: the extensions installed through the studio; here only their folder.
package com.solrevex.tools.plugin;

import java.io.File;

public final class ManagedExtension {

	private ManagedExtension() {}

	/** The folder of the user's managed extensions ("managed" in the user folder). */
	public static File getUserExtensionsDir() {
		File dir = new File(com.solrevex.tools.FileSystemService.getUserSolreVexDir(), "managed");
		dir.mkdirs();
		return dir;
	}
}
