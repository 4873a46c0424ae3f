// Stand-in for the SolreVex Studio core: the expected results of a process test, stored as <process name>-expected-port-<n> beside the process.
package com.solrevex.test_utils;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.Process;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

public final class Util {

	public static final String EXPECTED_SUFFIX = "-expected-port-";

	private Util() {}

	/** The stored expected results' entries, port 0 upwards until one is missing. */
	private static List<IOObjectEntry> expectedEntries(Process process) throws RepositoryException {
		RepositoryLocation location = process.getRepositoryLocation();
		if (location == null) {
			throw new RepositoryException("The process is stored in no repository, so it has no expected results.");
		}
		Entry processEntry = location.locateEntry();
		if (processEntry == null) {
			throw new RepositoryException("No process at " + location);
		}
		Folder folder = processEntry.getContainingFolder();
		List<IOObjectEntry> entries = new ArrayList<>();
		for (int port = 0;; port++) {
			Entry entry = new RepositoryLocation(folder.getLocation().getAbsoluteLocation().replaceAll("/$", "") + "/"
					+ location.getName() + EXPECTED_SUFFIX + port).locateEntry();
			if (!(entry instanceof IOObjectEntry)) {
				return entries;
			}
			entries.add((IOObjectEntry) entry);
		}
	}

	/** The expected results of the process, in port order. */
	public static List<IOObject> getExpectedResult(Process process) throws RepositoryException {
		List<IOObject> results = new ArrayList<>();
		for (IOObjectEntry entry : expectedEntries(process)) {
			results.add(entry.retrieveData());
		}
		return results;
	}

	/** Removes the stored expected results of the process. */
	public static void removeExpectedResults(Process process) throws RepositoryException {
		for (IOObjectEntry entry : expectedEntries(process)) {
			entry.delete();
		}
	}
}
