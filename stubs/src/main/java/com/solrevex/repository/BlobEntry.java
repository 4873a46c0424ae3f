// Stand-in for the SolreVex Studio core: a repository entry holding raw bytes.
package com.solrevex.repository;

import java.io.InputStream;
import java.io.OutputStream;

public interface BlobEntry extends Entry {

	InputStream openInputStream() throws RepositoryException;

	OutputStream openOutputStream(String mimeType) throws RepositoryException;

	String getMimeType();
}
