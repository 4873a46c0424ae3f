// Stand-in for the SolreVex Studio core: where repositories on disk are put by default (under the user's studio folder).
package com.solrevex.repository;

import java.nio.file.Path;

import com.solrevex.tools.FileSystemService;

public final class FilesystemRepositoriesTools {

	private FilesystemRepositoriesTools() {}

	/**
	 * The folder "repository-folders/<names...>" under the user's studio folder (apart from the repositories folder,
	 * whose subfolders the stand-in's repository manager holds as local repositories).
	 */
	public static Path getDefaultRepositoryFolder(String[] names) {
		return FileSystemService.getUserSolreVexDir().toPath().resolve(Path.of("repository-folders", names));
	}
}
