// Stand-in for the SolreVex Studio core: a file or folder of a remote store, as the remote file chooser lists it; it is never on disk.
package com.solrevex.io.remote;

import java.io.File;

public class RemoteFile extends File {

	private static final long serialVersionUID = 1L;

	private boolean directory;
	private long lastModified;
	private long sizeInBytes;

	public RemoteFile(String pathname) {
		this(pathname, false);
	}

	public RemoteFile(File parent, String child) {
		super(parent, child);
		this.directory = false;
	}

	public RemoteFile(String pathname, Boolean directory) {
		super(pathname);
		this.directory = Boolean.TRUE.equals(directory);
	}

	public void setDirectoryProperty(boolean directory) {
		this.directory = directory;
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

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public boolean setLastModified(long time) {
		this.lastModified = time;
		return true;
	}

	@Override
	public long length() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
