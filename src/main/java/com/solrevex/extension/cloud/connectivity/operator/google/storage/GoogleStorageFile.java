package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * An instance of {@link File} class that represents a Google Storage path, which might be used in the {@link com.solrevex.parameter.ParameterTypeRemoteFile} Uses the root to seperate the bucket part from the path itself
 */
public class GoogleStorageFile extends RemoteFile {

	private static final long serialVersionUID = 2810187055979604542L;

	private static final char DELIMITER_CHAR = '/';

	/**
	 * Kept as given, so getPath, getName, getParent, equals and hashCode all work on this exact
	 * string with '/' separators, independent of how the superclass stores the path.
	 */
	private final String path;

	/**
	 * @return The java-conformant delimiter char of google storage
	 */
	public static char getDelimiterChar() {
		return DELIMITER_CHAR;
	}

	/**
	 * @return The java-conformant delimiter of google storage as a string
	 */
	public static String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/**
	 * Creates an {@link GoogleStorageFile} instance by converting the given pathname string into an
	 * abstract pathname.
	 *
	 * @param pathname a pathname string
	 */
	public GoogleStorageFile(String pathname) {
		super(pathname);
		path = pathname;
	}

	/**
	 * Creates a new File instance from a parent abstract pathname and a child pathname string.
	 *
	 */
	public GoogleStorageFile(File parent, String fileName) {
		super(parent, fileName);
		path = parent.getPath().endsWith(getDelimiter()) ? parent.getPath() + fileName : parent.getPath() + getDelimiter() + fileName;
	}

	/**
	 * Creates {@link GoogleStorageFile} from path name and set whether path should be directory or
	 * not.
	 *
	 */
	public GoogleStorageFile(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		path = pathname;
	}

	/**
	 * Equal only to an object of the same class with an equal path string. hashCode uses the same
	 * string, which keeps the two consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || (obj.getClass() != getClass())) {
			return false;
		}

		return ((GoogleStorageFile) obj).getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * @return The parent of this file as a directory, or {@code null} if there is none
	 */
	@Override
	public File getParentFile() {
		// The parent is always flagged as a directory.
		String parentName = getParent();

		if (parentName == null) {
			return null;
		}

		return new GoogleStorageFile(parentName, true);
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith("" + getDelimiter());
	}

	/**
	 * "/bucket/a/b.csv" gives "b.csv"; a path without '/' is returned whole.
	 */
	@Override
	public String getName() {
		int index = path.lastIndexOf(getDelimiter());
		if (index < 0) {
			return path;
		} else {
			return path.substring(index + 1);
		}
	}

	/**
	 * "/bucket/a/b.csv" gives "/bucket/a" and "/bucket" gives "". The result is null only when the
	 * path has no '/'.
	 */
	@Override
	public String getParent() {
		int index = path.lastIndexOf(getDelimiter());
		if (index < 0) {
			return null;
		} else {
			return path.substring(0, index);
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * Calls {@link #getPath()}
	 *
	 */
	@Override
	public String toString() {
		return getPath();
	}

	/**
	 * Always null: these paths have no local file system equivalent.
	 */
	@Override
	public Path toPath() {
		return null;
	}

	/**
	 * Extracts the Google Storage Bucket name form a Google Storage path
	 *
	 * @param path a path
	 * @return the bucket name form the path without delimiter
	 */
	public static String getBucketName(String path) {
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}

		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			return path.substring(0, index);
		} else {
			return path;
		}
	}

	/**
	 * Calls {@link GoogleStorageFile#getBucketName(String)} for the {@link GoogleStorageFile#getPath()}
	 *
	 * @return bucket name from the path
	 */
	public String getBucketName() {
		return getBucketName(getPath());
	}

	/**
	 * Extracts the file name without the bucket name form a Google Storage path
	 *
	 * @param path a path
	 * @return the file part of the path without the {@link GoogleStorageFile#getBucketName()}
	 */
	public static String getFileName(String path) {
		if (path.startsWith(getDelimiter())) {
			path = path.substring(1);
		}

		int index = path.indexOf(getDelimiter());
		if (index > 0) {
			return path.substring(path.indexOf(getDelimiter()) + 1);
		} else {
			return "";
		}
	}

	/**
	 * Calls {@link GoogleStorageFile#getFileName(String)} for the {@link GoogleStorageFile#getPath()}
	 *
	 * @return The file name without the {@link GoogleStorageFile#getBucketName()}
	 */
	public String getFileName() {
		return getFileName(getPath());
	}
}
