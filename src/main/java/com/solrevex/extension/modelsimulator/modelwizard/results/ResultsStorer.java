/*
 * Collects the result containers of finished processes and writes them into a repository folder on
 * request. Callers add one container per process through addResults, then call store, which
 * creates the target folder if needed and a subfolder per process holding its process XML and
 * numbered results. It then copies the input data next to them and passes the stored processes to
 * ResultPersistence. Both public methods are synchronized on the same instance, so results cannot
 * be added while a store is running.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the results of the finished analytics processes and stores them into a repository folder:
 * per process a subfolder named by its key with the process ("process") and its results
 * ("result 1", "result 2", ...), a copy of the input data (under its name), and the "Auto Model Results" entry that lists the
 * processes.
 */
public class ResultsStorer {

	static final String PROCESS_ENTRY = "process";
	static final String RESULT_ENTRY_PREFIX = "result ";

	/**
	 * Keyed by process in insertion order, so processes are stored in the order they were first
	 * added; adding the same process again replaces its container but keeps its position.
	 */
	private final Map<AnalyticsProcess, IOContainer> results = new LinkedHashMap<>();

	public synchronized void addResults(AnalyticsProcess process, IOContainer processResults) {
		results.put(process, processResults);
	}

	/**
	 * Package-level shortcut that stores with addToRecent set to true; it takes the lock through
	 * the synchronized overload.
	 */
	void store(ModelWizardProcessModel processModel, RepositoryLocation location) throws RepositoryException, MalformedRepositoryLocationException {
		store(processModel, location, true);
	}

	public synchronized void store(ModelWizardProcessModel processModel, RepositoryLocation location, boolean addToRecent)
			throws RepositoryException, MalformedRepositoryLocationException {
		// An existing folder is reused; only a missing one is created, together with any missing
		// parents.
		Folder folder = location.locateFolder();
		if (folder == null) {
			folder = location.createFoldersRecursively();
		}
		List<AnalyticsProcess> stored = new ArrayList<>();
		for (Map.Entry<AnalyticsProcess, IOContainer> entry : results.entrySet()) {
			AnalyticsProcess process = entry.getKey();
			// The subfolder name is the process key, resolved as a folder below the target
			// location.
			RepositoryLocation processFolderLocation = new RepositoryLocationBuilder()
					.withLocationType(RepositoryLocationType.FOLDER)
					.buildFromParentLocation(location, process.getKey());
			Folder processFolder = processFolderLocation.createFoldersRecursively();
			// A process without a process object gets only its result entries, with no process
			// entry.
			if (process.getProcess() != null) {
				processFolder.createProcessEntry(PROCESS_ENTRY, process.getProcess().getXML());
			}
			// Numbering starts at 1, so a container with three objects yields "result 1", "result
			// 2" and "result 3", in the container's list order.
			int counter = 1;
			for (IOObject result : entry.getValue().asList()) {
				processFolder.createIOObjectEntry(RESULT_ENTRY_PREFIX + counter++, result, null, null);
			}
			stored.add(process);
		}
		// The data copy is skipped when the process model has no repository location.
		if (processModel.getRepositoryLocation() != null) {
			RepositoryLocation data = new RepositoryLocation(processModel.getRepositoryLocation());
			// Data whose parent folder already is the target location stays where it is instead of
			// being copied into its own folder.
			if (!data.parent().getAbsoluteLocation().equals(location.getAbsoluteLocation())) {
				RepositoryManager.getInstance(null).copy(data, folder, null);
			}
		}
		// Receives the processes in the order they were stored, together with the same target
		// location.
		ResultPersistence.storeAutoModelResults(processModel, stored, location, addToRecent);
	}
}
