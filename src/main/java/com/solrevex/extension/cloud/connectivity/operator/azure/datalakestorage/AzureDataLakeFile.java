package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Path;

/**
 * Represents an object of Azure Data Lake Storage.
 */
public class AzureDataLakeFile extends RemoteFile {

	private static final long serialVersionUID = -9028419329586307761L;

	/**
	 * One separator shared by all instances. Path building and splitting below rely on it.
	 */
	private static char separatorChar = '/';
	private final String path;

	/**
	 * Returns the delimiter character used in connections to Azure Data Lake Storage.
	 *
	 * @return the character
	 */
	public static char getDelimiterChar() {
		return separatorChar;
	}

	/**
	 * Returns the {@link String} for the delimiter character used in connections to Azure Data Lake Storage
	 *
	 * @return the delimiter in {@link String} form
	 */
	public static String getDelimiter() {
		return "" + getDelimiterChar();
	}

	/**
	 * Creates a new {@link AzureDataLakeFile} from an Azure Data Lake Storage path name.
	 *
	 * @param pathname path name
	 */
	public AzureDataLakeFile(String pathname) {
		super(pathname);
		this.path = pathname;
	}

	/**
	 * Creates a new {@link AzureDataLakeFile} from an Azure Data Lake Storage parent directory name and a child
	 * file/directory name.
	 *
	 * @param parent
	 *            parent directory name.
	 * @param fileName
	 *            file/directory name.
	 */
	public AzureDataLakeFile(File parent, String fileName) {
		super(parent, fileName);
		// Joined with "/" regardless of the local file system, e.g. parent "/a" and "b" give
		// "/a/b".
		this.path = parent.getPath().endsWith(getDelimiter()) ? parent.getPath() + fileName
				: parent.getPath() + separatorChar + fileName;
	}

	/**
	 * Constructor which stores only the name and whether the file is a directory.
	 *
	 * @param pathname path name
	 * @param isDirectory directory or not
	 */
	public AzureDataLakeFile(String pathname, Boolean isDirectory) {
		super(pathname, isDirectory);
		this.path = pathname;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only for the exact same class with the same path string. This matches hashCode,
		// which uses only the path.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		return ((AzureDataLakeFile) obj).getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public File getParentFile() {
		String parentName = getParent();
		if (parentName == null) {
			return null;
		}
		// A parent is always treated as a directory.
		return new AzureDataLakeFile(parentName, true);
	}

	@Override
	public boolean isAbsolute() {
		return this.path.startsWith("" + separatorChar);
	}

	@Override
	public String getName() {
		// For example, "/a/b" gives "b", and a path without a separator is returned unchanged.
		int index = this.path.lastIndexOf(separatorChar);
		if (index < 0) {
			return this.path;
		}
		return this.path.substring(index + 1);
	}

	@Override
	public String getParent() {
		// For example, "/a/b" gives "/a", "/a" gives "" rather than null, and a path without a
		// separator gives null.
		int index = this.path.lastIndexOf(separatorChar);
		if (index < 0) {
			return null;
		}
		return this.path.substring(0, index);
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public String toString() {
		return getPath();
	}

	@Override
	public Path toPath() {
		return null;
	}
}
