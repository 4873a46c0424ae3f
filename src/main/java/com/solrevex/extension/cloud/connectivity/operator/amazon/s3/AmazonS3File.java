/*
 * File object for Amazon S3 paths that is never backed by the local file system. The name and
 * parent are cut from the stored path at the shared, static delimiter, so every instance reads its
 * path with whatever delimiter AmazonS3FileSystemView set last. Equality and hashing use only the
 * path string.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * A bucket, folder or object of Amazon S3, named by its path ("/Amazon S3/bucket/folder/key") with the connection's
 * delimiter.
 */
public class AmazonS3File extends RemoteFile {

	private static final long serialVersionUID = 1L;

	/** The delimiter of the connection being browsed; {@link AmazonS3FileSystemView} sets it. */
	private static char separatorChar = '/';

	/**
	 * Stored as given and never normalized, so "/a/b" and "/a/b/" are different files.
	 */
	private final String path;

	public AmazonS3File(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AmazonS3File(File parent, String fileName) {
		super(parent, fileName);
		// Joins with the delimiter current at construction time, e.g. parent "/Amazon S3/bucket"
		// and "key.csv" give "/Amazon S3/bucket/key.csv".
		this.path = parent.getPath() + separatorChar + fileName;
	}

	public AmazonS3File(String pathname, boolean isDirectory) {
		super(pathname, isDirectory);
		this.path = pathname;
	}

	/**
	 * Requires the exact same class, so a plain RemoteFile with an equal path is never equal to an
	 * AmazonS3File.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((AmazonS3File) obj).getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public File getParentFile() {
		String parent = getParent();
		return parent == null ? null : new AmazonS3File(parent, true);
	}

	@Override
	public boolean isAbsolute() {
		return path.startsWith(String.valueOf(separatorChar));
	}

	@Override
	public String getName() {
		// With delimiter '/', "/Amazon S3/bucket/key.csv" gives "key.csv"; a path without the
		// delimiter is returned whole, since lastIndexOf gives -1 and substring starts at 0.
		return path.substring(path.lastIndexOf(separatorChar) + 1);
	}

	@Override
	public String getParent() {
		// "/Amazon S3/bucket/key.csv" gives "/Amazon S3/bucket"; a path without the delimiter has
		// no parent, and "/x" gives an empty string.
		int index = path.lastIndexOf(separatorChar);
		return index < 0 ? null : path.substring(0, index);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	@Override
	public Path toPath() {
		return null;
	}

	/**
	 * Changes the delimiter for all instances at once, including ones already created.
	 */
	public static void setSeparatorChar(char separatorChar) {
		AmazonS3File.separatorChar = separatorChar;
	}
}
