package com.solrevex.extension.test.tools.testing;

import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

import java.util.List;

/**
 * This interface is the main begin point for collecting all available ProcessTests inside the SolreVex Repository.
 */
public interface ProcessTestCollector {

	/**
	 * Adds an asset of type {@link Folder} or {@link ProcessEntry}
	 * @param location the location object
	 * @return the updated ProcessTestCollector
	 * @throws RepositoryException if an error occurred while retrieving the asset
	 */
	ProcessTestCollector addEntry(Entry location) throws RepositoryException;

	/**
	 * Adds a ProcessEntry to be test
	 * @param entry theEntry to be added
	 * @return the updated ProcessTestCollector
	 */
	ProcessTestCollector addProcess(ProcessEntry entry);

	/**
	 * Adds SolreVex Repository Folder (and all their contents) to be searched for
	 * ProcessTests
	 *
	 * @param folder
	 *            the folder to add
	 * @return the updated object
	 * @throws RepositoryException
	 */
	ProcessTestCollector addFolder(Folder folder) throws RepositoryException;

	/**
	 * Returns a list of all available Processes to be tested.
	 *
	 * @return a List of ProcessEntries
	 */
	List<ProcessEntry> toList();

}
