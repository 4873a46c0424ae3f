package com.solrevex.extension.smb.operator.fileBrowser;

import com.solrevex.io.remote.RemoteFile;

/**
 * A file or folder on an SMB share, by its path within the share ("/" separated, "/" the share's root).
 */
public class SMBFile extends RemoteFile {

	private static final long serialVersionUID = 1L;

	public static final String DELIMITER = "/";

	private final String path;

	public SMBFile(String path, boolean isDirectory) {
		super(path, isDirectory);
		this.path = path;
	}

	public SMBFile(String path) {
		this(path, false);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public String getName() {
		String trimmed = path.endsWith(DELIMITER) ? path.substring(0, path.length() - 1) : path;
		return trimmed.substring(trimmed.lastIndexOf(DELIMITER) + 1);
	}

	/**
	 * The folder holding this entry ("/" for an entry in the share's root), null for the root itself.
	 */
	@Override
	public String getParent() {
		if (path.isEmpty() || DELIMITER.equals(path)) {
			return null;
		}
		String trimmed = path.endsWith(DELIMITER) ? path.substring(0, path.length() - 1) : path;
		int index = trimmed.lastIndexOf(DELIMITER);
		return index <= 0 ? DELIMITER : trimmed.substring(0, index);
	}

	@Override
	public SMBFile getParentFile() {
		String parent = getParent();
		return parent == null ? null : new SMBFile(parent, true);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SMBFile && ((SMBFile) obj).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
