// Stand-in for the SolreVex Studio core: a process stored in a repository, at a repository location.
package com.solrevex;

import java.io.IOException;

import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;

public class RepositoryProcessLocation implements ProcessLocation {

	private final RepositoryLocation repositoryLocation;

	public RepositoryProcessLocation(RepositoryLocation repositoryLocation) {
		this.repositoryLocation = repositoryLocation;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	/** The process's XML as the entry stores it. */
	public String getRawXML() throws IOException {
		try {
			Entry entry = repositoryLocation.locateEntry();
			if (!(entry instanceof ProcessEntry)) {
				throw new IOException("No process at " + repositoryLocation);
			}
			return ((ProcessEntry) entry).retrieveXML();
		} catch (RepositoryException e) {
			throw new IOException("Cannot read process " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	/** Reads the process from its entry; it knows this location afterwards. */
	@Override
	public Process load(ProgressListener listener) throws IOException, XMLException {
		// In this stub the progress listener is never used, so no progress is reported while the
		// entry is read.
		try {
			Entry entry = repositoryLocation.locateEntry();
			if (!(entry instanceof ProcessEntry)) {
				throw new IOException("No process at " + repositoryLocation);
			}
			Process process = new Process(((ProcessEntry) entry).retrieveXML());
			process.setProcessLocation(this);
			return process;
		} catch (RepositoryException e) {
			throw new IOException("Cannot read process " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RepositoryProcessLocation
				&& repositoryLocation.getAbsoluteLocation().equals(((RepositoryProcessLocation) o).repositoryLocation.getAbsoluteLocation());
	}

	@Override
	public int hashCode() {
		return repositoryLocation.getAbsoluteLocation().hashCode();
	}

	@Override
	public String toString() {
		return repositoryLocation.toString();
	}
}
