package com.solrevex.extension.smb.base;

import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file on an SMB share, read through its open handle when it is first used.
 */
public class LazyLoadedBufferedStreamObject extends LazyLoadedBufferedFileObject {

	private static final long serialVersionUID = 1L;

	private final transient File file;

	private final String resourceName;

	public LazyLoadedBufferedStreamObject(File file) {
		this(file, null);
	}

	public LazyLoadedBufferedStreamObject(File file, DownloadErrorSupplier downloadErrorSupplier) {
		super(downloadErrorSupplier);
		this.file = file;
		this.resourceName = file.getPath().replace('\\', '/');
	}

	@Override
	protected InputStream download() throws IOException {
		return file.getInputStream();
	}

	/**
	 * The path of the file within its share.
	 */
	public String getCloudResourceName() {
		return resourceName;
	}

	@Override
	public String toResultString() {
		return "SMB file " + resourceName;
	}
}
