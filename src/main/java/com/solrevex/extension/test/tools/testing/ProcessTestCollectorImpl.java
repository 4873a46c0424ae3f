package com.solrevex.extension.test.tools.testing;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects all available processes located to be tested.
 */
public class ProcessTestCollectorImpl implements ProcessTestCollector {

	/**
	 * Processes whose name contains this marker are not collected
	 */
	public static String NOTEST = "NOTEST";

	/**
	 * contains the collected process files
	 */
	private Set<ProcessEntry> entries = new LinkedHashSet<>();





	/**
	 * Constructor with an initial Entry.
	 *
	 * @param location
	 *            the starting location
	 * @return an instance of {@link ProcessTestCollectorImpl}
	 *
	 * @throws RepositoryException
	 *             in case an error occurred while retrieving the content
	 */
	public static ProcessTestCollector fromEntry(Entry location) throws RepositoryException {
		return new ProcessTestCollectorImpl().addEntry(location);
	}


	@Override
	public ProcessTestCollector addEntry(Entry location) throws RepositoryException {
		// Only the type strings "process" and "folder" pick a branch and its cast. Any other entry
		// type is ignored, and the collector is returned unchanged.
		if ("process".equals(location.getType())) {
			addProcess((ProcessEntry) location);
		} else if ("folder".equals(location.getType())) {
			addFolder((Folder) location);
		}
		return this;
	}

	@Override
	public ProcessTestCollector addProcess(ProcessEntry entry) {
		// This is a case-sensitive substring test, so "MyNOTESTcase" is skipped but "notest" is
		// not. NOTEST is static and not final, so reassigning it affects every later call.
		if (!entry.getName().contains(NOTEST)) {
			// The LinkedHashSet keeps first-insertion order and ignores an entry that was already
			// added.
			entries.add(entry);
		}
		return this;
	}

	@Override
	public ProcessTestCollector addFolder(Folder folder) throws RepositoryException {
		// Data entries are visited before subfolders, so a folder's own processes come before
		// those of its subfolders in toList.
		for (DataEntry dataEntry : folder.getDataEntries()) {
			addEntry(dataEntry);

		}
		for(Folder subfolder : folder.getSubfolders()) {
			addFolder(subfolder);
		}
		return this;
	}

	@Override
	public List<ProcessEntry> toList(){
		// Returns a fresh list each call, so changing it does not affect the collector.
		return new ArrayList<>(entries);
	}

}
