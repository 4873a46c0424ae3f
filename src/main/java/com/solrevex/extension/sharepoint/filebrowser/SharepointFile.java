package com.solrevex.extension.sharepoint.filebrowser;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

/**
 * A remote file identified only by its '/'-separated path string. Equality, hashing, name and
 * parent are all derived from that path.
 */
public class SharepointFile extends RemoteFile {

	private static final char SEPARATOR_CHAR = '/';

	private final String path;

	private Boolean directoryProperty;

	/**
	 * Constructor for the file.
	 *
	 * @param pathname
	 *            path of the file
	 */

	public SharepointFile(String pathname) {
		// The directory flag stays null here, so isDirectory() reports false for files built this
		// way.
		super(pathname);

		this.path = pathname;
	}

	/**
	 * Constructor for the file.
	 *
	 * @param parent
	 *            parent of the file
	 * @param fileName
	 *            name of the file
	 */
	public SharepointFile(File parent, String fileName) {
		this(resolve(parent, fileName));
	}

	/**
	 * Constructor for the file.
	 *
	 * @param pathname
	 *            path of the file
	 * @param directoryProperty
	 *            flag for directory
	 */
	public SharepointFile(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
		this.directoryProperty = directoryProperty;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact same class, so a subclass or a plain File with the same path is never
		// equal.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}

		SharepointFile other = (SharepointFile) obj;
		return other.getPath().equals(this.getPath());
	}

	/**
	 * @return the path
	 */
	@Override
	public String getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return (this.getPath().hashCode());
	}

	@Override
	public File getParentFile() {
		return Optional.ofNullable(getParent()).map(p -> new SharepointFile(p, true)).orElse(null);
	}

	@Override
	public String getParent() {
		// For example, "/Docs/a.csv" gives "/Docs". "/Docs" gives "" rather than null, and only a
		// path without any '/' gives null.
		int index = path.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return null;
		} else {
			return path.substring(0, index);
		}
	}

	// hidden function to resolve filenames
	private static String resolve(File dir, String filename) {
		StringBuilder stringBuilder = new StringBuilder();

		// A parent of exactly "/" yields "/name" instead of "//name".
		if (Character.toString(SharepointFile.getSeparatorChar()).equals(dir.getPath())) {
			return stringBuilder.append(getSeparatorChar()).append(filename).toString();
		}

		return stringBuilder.append(dir.getPath()).append(getSeparatorChar()).append(filename).toString();
	}

	@Override
	public boolean isDirectory() {
		// A null flag counts as a plain file.
		return Objects.requireNonNullElse(directoryProperty, false);
	}

	@Override
	public String getName() {
		// For example, "/Docs/a.csv" gives "a.csv", and a trailing '/' gives an empty name.
		int index = path.lastIndexOf(SEPARATOR_CHAR);
		if (index < 0) {
			return path;
		} else {
			return path.substring(index + 1);
		}
	}

	/**
	 * @return the separator
	 */
	public static char getSeparatorChar() {
		return SEPARATOR_CHAR;
	}

}
