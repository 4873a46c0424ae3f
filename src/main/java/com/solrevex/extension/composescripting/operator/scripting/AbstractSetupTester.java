package com.solrevex.extension.composescripting.operator.scripting;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds an installed scripting program: on the PATH, or in the usual installation folders.
 */
public abstract class AbstractSetupTester implements SetupTester {

	/**
	 * The first file named executable (or name) in a folder of the PATH or of the additional folders (may be null);
	 * null if there is none.
	 */
	protected Path checkOnPath(String executable, String name, String[] additionalFolders) {
		String path = System.getenv("PATH");
		String[] folders = path == null ? new String[0] : path.split(File.pathSeparator);
		for (String[] list : new String[][] { folders, additionalFolders == null ? new String[0] : additionalFolders }) {
			for (String folder : list) {
				for (String file : new String[] { executable, name }) {
					Path candidate = folder.isEmpty() ? null : Paths.get(folder, file);
					if (candidate != null && Files.isRegularFile(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/** The file fileName below the first folder matching one of the globs inside one of the prefixes; else null. */
	protected Path checkPossibleWindowsFolders(String[] prefixes, String[] globs, String fileName) {
		for (String prefix : prefixes) {
			for (String glob : globs) {
				for (Path folder : matching(Paths.get(prefix), glob)) {
					Path candidate = folder.resolve(fileName);
					if (Files.isRegularFile(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/** The first file matching the glob in one of the folders; else null. */
	protected Path checkPossibleLinuxMacFolders(String[] folders, String glob) {
		for (String folder : folders) {
			for (Path candidate : matching(Paths.get(folder), glob)) {
				if (Files.isRegularFile(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static java.util.List<Path> matching(Path folder, String glob) {
		java.util.List<Path> found = new java.util.ArrayList<>();
		if (Files.isDirectory(folder)) {
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, glob)) {
				stream.forEach(found::add);
			} catch (IOException e) {
				// an unreadable folder holds nothing found
			}
		}
		found.sort(null);
		return found;
	}
}
