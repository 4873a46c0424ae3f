/*
 * Gives report streams an output stream inside a repository, based on one root location that is
 * resolved once when the provider is built. An empty location writes to the root location itself
 * as a blob, creating the parent folders and the blob if nothing exists there. Any other location
 * treats the root as a folder, creating it when absent, and adds a blob named by the location.
 * Repository failures surface as IOException.
 */
package com.solrevex.extension.reporting.report;

import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.IOException;
import java.io.OutputStream;

public class RepositoryReportIOProvider implements ReportIOProvider {
	
	// fields
	private RepositoryLocation reportRootLocation;
	/**
	 * Entry found at the root location when the provider was built, or null if none existed; the
	 * folder branch replaces it once it creates the folder.
	 */
	private Entry rootEntry;
	
	
	// constructors
	public RepositoryReportIOProvider(RepositoryLocation reportRootEntry) throws RepositoryException {
		this.reportRootLocation = reportRootEntry;
		this.rootEntry = reportRootEntry.locateEntry();
	}

	@Override
	public OutputStream createOutputStream(String location, String mimeType) throws IOException {
		try {
			if (location.isEmpty()) {
				if (rootEntry == null) {
					RepositoryLocation parent = reportRootLocation.parent();
					Folder folder = parent.createFoldersRecursively();
					BlobEntry blob = folder.createBlobEntry(reportRootLocation.getName());
					return blob.openOutputStream(mimeType);
				} else if (rootEntry instanceof BlobEntry) {
					return ((BlobEntry) rootEntry).openOutputStream(mimeType);
				} else {
					throw new IOException("Cannot overwrite " + rootEntry.getType() + " at " + this.reportRootLocation);
				}
			} else {
				if (rootEntry == null) {
					 // Later calls see the created folder and skip this step.
					 rootEntry = reportRootLocation.createFoldersRecursively();
				}
				if (!(rootEntry instanceof Folder)) {
					throw new IOException("Cannot overwrite " + rootEntry.getType() + " at " + this.reportRootLocation);
				}
				Folder folder = (Folder) rootEntry;
				BlobEntry blob = folder.createBlobEntry(location);
				return blob.openOutputStream(mimeType);
			}
		} catch (RepositoryException e) {
			// Callers only handle IOException, so repository errors are wrapped with their cause
			// kept.
			throw new IOException(e);
		}
	}
}
