/*
 * Saves and loads AutoModelResults as a repository entry with a fixed name inside a chosen folder.
 * It also keeps a most-recent-first list of result folders, trimmed to four on each addition. The
 * list lives in one static field shared by all callers and is mirrored to a plain text file in the
 * working directory, one absolute location per line. Every change to the list rewrites that file,
 * and loadRecentResultsList reads it back. checkIfResultLocationIsValid tells whether a folder
 * still holds the fixed-name entry.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Provides de-/serialization facilities for the {@link AutoModelResults} and keeps track of the completed AutoModel processes.
 *
 */
public class ResultPersistence {

	private static final int NUMBER_OF_RECENT_RESULTS = 4;
	private static final String AM_RESULTS_HISTORY_FILE_NAME = "recent_auto_model_results";
	public final static String AUTO_MODEL_RESULTS_NAME = "Auto Model Results";
	/**
	 * Index 0 is the most recent location; getRecentResultsLocations hands out this same list
	 * object.
	 */
	private static LinkedList<RepositoryLocation> recentResultsLocations = new LinkedList<>();

	static void storeAutoModelResults(ModelWizardProcessModel processModel, List<AnalyticsProcess> processesForResults, RepositoryLocation repositoryLocation,boolean addToRecentResults) throws RepositoryException {
		// The folder and its parent are refreshed before the results object is written under
		// AUTO_MODEL_RESULTS_NAME. Any repository error propagates and skips the update of the
		// recent list.
		Folder folder = repositoryLocation.locateFolder();
		folder.getContainingFolder().refresh();
		folder.refresh();
		AutoModelResults autoModelResults = new AutoModelResults(repositoryLocation.getAbsoluteLocation(), processModel,processesForResults);
		folder.createIOObjectEntry(AUTO_MODEL_RESULTS_NAME, autoModelResults, null, null);
		if(addToRecentResults) {
			addToRecentResults(repositoryLocation);
		}
	}

	public static AutoModelResults loadAutoModelResults(RepositoryLocation repositoryLocation) throws RepositoryException, MalformedRepositoryLocationException {
		// Resolves the fixed-name entry as a child of the given folder. The retrieved object is
		// cast, so any other object type stored under that name throws ClassCastException.
		RepositoryLocation amResultsLocation = new RepositoryLocationBuilder()
				.withExpectedDataEntryType(IOObjectEntry.class)
				.buildFromParentLocation(repositoryLocation, AUTO_MODEL_RESULTS_NAME);
        IOObjectEntry amResultsEntry = (IOObjectEntry) amResultsLocation.locateData();
        return (AutoModelResults)amResultsEntry.retrieveData(null);
	}

	public static void addToRecentResults(RepositoryLocation location) {
		// Null is ignored. Entries with the same absolute location string are dropped first, so
		// re-adding a folder moves it to the front instead of duplicating it. The list is then
		// trimmed from the oldest end and written out; for example [B,C,D,E] plus A gives
		// [A,B,C,D].
		if (location != null) {
			removeAllEntries(location);
			recentResultsLocations.addFirst(location);
			while (recentResultsLocations.size() > NUMBER_OF_RECENT_RESULTS) {
				recentResultsLocations.removeLast();
			}
			saveRecentResultsList();
		}
	}

	public static void removeFromRecentResults(RepositoryLocation entry) {
		if (entry != null) {
			// Matches by equals on the location, and the loop removes every equal copy before the
			// file is rewritten.
			while (recentResultsLocations.contains(entry)) {
				recentResultsLocations.remove(entry);
			}
			saveRecentResultsList();
		}
	}

	public static List<RepositoryLocation> getRecentResultsLocations() {
		// Returns the live list itself; changes made through it are not written to the history
		// file.
		return recentResultsLocations;
	}

	private static void removeAllEntries(RepositoryLocation location) {
		if(location != null) {
			recentResultsLocations.removeIf(candidate -> candidate.getAbsoluteLocation().equals(location.getAbsoluteLocation()));
			saveRecentResultsList();
		}
	}

	private static void saveRecentResultsList() {
		// Overwrites the whole file with the current list; a write failure shows an error dialog
		// and leaves the in-memory list unchanged.
		File file = DirectoryService.resolveWorkingDir(AM_RESULTS_HISTORY_FILE_NAME).toFile();

		try (FileWriter fw = new FileWriter(file); PrintWriter out = new PrintWriter(fw)) {
			for (RepositoryLocation entry : recentResultsLocations) {
				out.println(entry.getAbsoluteLocation());
			}
		} catch (IOException e) {
			SwingTools.showSimpleErrorMessage("cannot_write_history_file", e);
		}
	}

	public static void loadRecentResultsList() {
		File file = DirectoryService.resolveWorkingDir(AM_RESULTS_HISTORY_FILE_NAME).toFile();
		// Without a history file the in-memory list is left as it is.
		if (!file.exists()) {
			return;
		}
		BufferedReader in = null;
		try (FileReader fr = new FileReader(file)) {
			in = new BufferedReader(fr);

			// The list is cleared only once the file has opened. Each line is parsed as a folder
			// location, and a malformed line is logged and skipped so the remaining lines still
			// load.
			recentResultsLocations.clear();
			String line;
			while ((line = in.readLine()) != null) {
				try {
					RepositoryLocation newEntry = new RepositoryLocationBuilder()
							.withLocationType(RepositoryLocationType.FOLDER)
							.buildFromAbsoluteLocation(line);
					recentResultsLocations.add(newEntry);
				} catch (MalformedRepositoryLocationException ex) {
					LogService.getRoot().log(Level.INFO, "Cannot load recent results folder: " + line);
				}
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING,
					I18N.getMessage(LogService.getRoot().getResourceBundle(), "com.solrevex.gui.SolreVexGUI.reading_history_file_error"), e);
		} finally {
			// Closes the buffered reader wrapping fr; fr itself is closed by the
			// try-with-resources.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING,
							I18N.getMessage(LogService.getRoot().getResourceBundle(), "com.solrevex.gui.SolreVexGUI.reading_history_file_error"), e);
				}
			}
		}
	}

	public static boolean checkIfResultLocationIsValid(RepositoryLocation location) {
		// True only when the folder can be located and contains a data entry named
		// AUTO_MODEL_RESULTS_NAME. Null, a failed lookup or a repository error all give false.
		if(location != null) {
			Folder folder = null;
			try {
				folder = location.locateFolder();
			} catch (RepositoryException e) {
				LogService.getRoot().log(Level.WARNING,
						"Cannot locate entry for repository location ("+location.getAbsoluteLocation()+")",e);
			}
			if(folder != null) {
				try {
					return folder.containsData(AUTO_MODEL_RESULTS_NAME,IOObjectEntry.class);
				} catch (RepositoryException e) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
