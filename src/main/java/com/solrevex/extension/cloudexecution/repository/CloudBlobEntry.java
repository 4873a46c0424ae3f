package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.RepositoryException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Blob entry whose content is read and written remotely through CloudRepositoryService, using the
 * repository id and path.
 */
public class CloudBlobEntry extends CloudDataEntry implements BlobEntry {

	private String mimeType;

	/**
	 * Creates a {@link BlobEntry} entry for the remote repository.
	 *
	 * @param property
	 *            the entry
	 * @param container
	 *            the remote {@link CloudFolder}
	 * @param repository
	 *            the remote {@link CloudRepository}
	 */
	public CloudBlobEntry(PropertyEntry property, CloudFolder container, CloudRepository repository) {
		super(property, container, repository);
		mimeType = property.getMimeType();
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		return CloudRepositoryService.getInstance().openInputStream(getRepository().getId(), getPath(), null);
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		// The local MIME type changes before the stream is opened, so it stays changed even if
		// opening fails.
		this.mimeType = mimeType;
		return CloudRepositoryService.getInstance().openOutputStream(getRepository().getId(), getPath(), null, mimeType);
	}

	/**
	 * Ask whether calling getContent() will block the current thread.
	 *
	 * @return {@code false}
	 */
	@Override
	public boolean willBlock() {
		// Always reports non-blocking.
		return false;
	}
}
