package com.solrevex.extension.admin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips folder trees for uploads.
 */
public final class ZipUtility {

	private ZipUtility() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Writes every file under {@code entryDir} into {@code zipFile}, named by its path relative to {@code entryDir}
	 * ('/'-separated); files and folders whose name is among {@code excludes} are left out.
	 *
	 * @return the zip file
	 */
	public static File zip(Path entryDir, Path zipFile, List<?> excludes) throws IOException {
		List<String> excluded = excludes.stream().map(String::valueOf).collect(Collectors.toList());
		try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out);
			 Stream<Path> files = Files.walk(entryDir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Path relative = entryDir.relativize(file);
				boolean skip = false;
				for (Path part : relative) {
					skip |= excluded.contains(part.toString());
				}
				if (!skip) {
					zip.putNextEntry(new ZipEntry(relative.toString().replace(File.separatorChar, '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
		}
		return zipFile.toFile();
	}
}
