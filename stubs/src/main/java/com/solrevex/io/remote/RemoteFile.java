// Stand-in for the SolreVex Studio core: a file or folder on a remote file system, known by its path.
package com.solrevex.io.remote;

import java.io.File;

public class RemoteFile extends File {

	private static final long serialVersionUID = 1L;

	private boolean directory;

	public RemoteFile(String pathname) {
		this(pathname, false);
	}

	public RemoteFile(File parent, String child) {
		super(parent, child);
		this.directory = false;
	}

	public RemoteFile(String pathname, Boolean isDirectory) {
		super(pathname);
		this.directory = Boolean.TRUE.equals(isDirectory);
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isFile() {
		return !directory;
	}

	@Override
	public boolean exists() {
		return true;
	}

	private Long sizeInBytes;
	private long lastModified;

	/** The size the remote file system told. */
	public void setSizeInBytes(Long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	@Override
	public long length() {
		return sizeInBytes == null ? 0L : sizeInBytes;
	}

	/** Keeps the time the remote file system told (no local file is touched). */
	@Override
	public boolean setLastModified(long time) {
		lastModified = time;
		return true;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	/** Whether the remote file system told it is a folder. */
	public void setDirectoryProperty(boolean directory) {
		this.directory = directory;
	}
}
