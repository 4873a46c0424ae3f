// Stand-in for the SolreVex Studio core: a file or folder on a remote file system, known by its path.
package com.solrevex.io.remote;

import java.io.File;

public class RemoteFile extends File {

	private static final long serialVersionUID = 1L;

	private final boolean directory;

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
}
