/*
 * Models a blob path as a RemoteFile whose name, parent and absoluteness come only from the stored
 * path string, split at one separator character shared by all instances. The boolean constructor
 * marks directories, and getParentFile wraps the parent string as a directory. Equality compares
 * the class and the path string only.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * Represents a remote file in an azure blob storage.
 */
public class AzureBlobFile extends RemoteFile {

	private static final long serialVersionUID = -9028419769586307761L;

	/**
	 * Static, so one value serves every instance;
	 * AzureBlobFileSystemView.checkFileSystemAvailability sets it to the connection's delimiter.
	 */
	private static char separatorChar = '/';

	private final String path;

	public AzureBlobFile(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	public AzureBlobFile(File parent, String fileName) {
		super(parent, fileName);
		// Joins the parent's path and the name, e.g. parent "/Azure Blob Storage/box" and "a.csv"
		// give "/Azure Blob Storage/box/a.csv".
		this.path = parent.getPath() + separatorChar + fileName;
	}

	public AzureBlobFile(String pathname, Boolean directoryProperty) {
		super(pathname, directoryProperty);
		this.path = pathname;
	}

	public boolean equals(Object obj) {
		if ((obj != null) && (obj.getClass() == this.getClass())) {
			return ((AzureBlobFile) obj).getPath().equals(this.getPath());
		}
		return false;
	}

	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null)
			return null;
		return new AzureBlobFile(parentName, true);
	}

	public boolean isAbsolute() {
		return (path.startsWith(separatorChar + ""));
	}

	public String getName() {
		int index = path.lastIndexOf(separatorChar);
		// A path with no separator is its own name; otherwise "/box/dir/f.txt" yields "f.txt".
		if (index < 0)
			return path;
		return path.substring(index + 1);
	}

	public String getParent() {
		int index = path.lastIndexOf(separatorChar);
		// Only a path with no separator has no parent; "/box" yields "" rather than null.
		if (index < 0) {
			return null;
		}
		return path.substring(0, index);
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		return getPath();
	}

	@Override
	public Path toPath() {
		return null;
	}

	public static char getSeparatorChar() {
		return separatorChar;
	}

	public static void setSeparatorChar(char separatorChar) {
		AzureBlobFile.separatorChar = separatorChar;
	}
}
