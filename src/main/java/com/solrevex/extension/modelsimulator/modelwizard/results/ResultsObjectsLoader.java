/*
 * Locates the subfolder named by the process key under the storage folder and collects the entries
 * named with the result prefix and the numbers 1, 2, 3 and so on into one container.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the results that the {@link ResultsStorer} stored for an analytics process back from the
 * results folder, in their stored order.
 */
public class ResultsObjectsLoader {

	private final RepositoryLocation storageFolder;

	public ResultsObjectsLoader(RepositoryLocation storageFolder) {
		this.storageFolder = storageFolder;
	}

	public IOContainer getResultsFromRepository(AnalyticsProcess analyticsProcess) throws RepositoryException, MalformedRepositoryLocationException {
		Folder processFolder = new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.FOLDER)
				.buildFromParentLocation(storageFolder, analyticsProcess.getKey()).locateFolder();
		List<IOObject> results = new ArrayList<>();
		// A missing folder gives an empty container rather than an error.
		if (processFolder != null) {
			for (int counter = 1;; counter++) {
				IOObjectEntry entry = findEntry(processFolder, ResultsStorer.RESULT_ENTRY_PREFIX + counter);
				// Reading stops at the first missing number, so with entries 1, 2 and 4 only the
				// first two are returned.
				if (entry == null) {
					break;
				}
				results.add(entry.retrieveData(null));
			}
		}
		return new IOContainer(results);
	}

	private static IOObjectEntry findEntry(Folder folder, String name) throws RepositoryException {
		// Each lookup scans all data entries of the folder and matches only IOObject entries by
		// their exact name.
		for (DataEntry entry : folder.getDataEntries()) {
			if (entry instanceof IOObjectEntry && entry.getName().equals(name)) {
				return (IOObjectEntry) entry;
			}
		}
		return null;
	}
}
