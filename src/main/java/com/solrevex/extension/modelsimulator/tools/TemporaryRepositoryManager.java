package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Manages interaction with the temp repository that will be used by all the preparation tasks in the model
 * simulator. First time a temp repository is used it will be asked for. <br />
 * It also keeps track of the location of the temp repository. The location is saved to disk.<br />
 * NOTE: If the location of the temp repository changes data can potentially be lost!!!
 *
 */
public class TemporaryRepositoryManager {


	private static final String TEMP_REPOSITORY_FILE_NAME = "prep_temp_repository";
	private static final int RANDOM_COUNTER = 100000;
	/**
	 * This is null until loadTempRepository finds the saved repository or the user creates one.
	 */
	private static Repository tempRepository;

	/**
	 * Helper method that returns the temporary repository. If it does not exist or cannot access it, it will ask the
	 * user for a new temp repository location.
	 *
	 * @return The temp repository that can be used to store, load or delete entries from for preparing example sets
	 */
	public static Repository getTempRepository() {
		Repository repository = null;
		if (tempRepository != null) {
			try {
				// The repository is looked up again by name so one removed from the manager is
				// detected; the cached field, not this lookup result, is returned.
				repository = RepositoryManager.getInstance(null).getRepository(tempRepository.getName());
			} catch (RepositoryException ex) {
				LogService.getRoot().log(Level.WARNING,
						"Temporary repository not defined yet or was deleted... create new one.");
			}
		}
		if (repository == null) {
			// This opens a modal dialog; if the user closes it without finishing, the field
			// becomes null and this method returns null.
			createNewTempRepository();
		}
		return tempRepository;
	}

	/**
	 * Returns the previously created temporary repository, or {@code null}.
	 *
	 * @return the temporary repository, might be {@code null}
	 */
	public static Repository getTempRepositoryWithoutCheck() {
		return tempRepository;
	}

	/**
	 * Creates a name with the postfix Temp (to signify its a temporary data set) and attaches a random number to it (in
	 * order to make it very unique). If no temp repository is defined, the method will return null;
	 *
	 * @param baseName
	 * 		The name to build upon
	 * @return The given name with a " Temp [RANDOM NUMBER]" added. If no temp repository exists it will return null.
	 */
	public static String createUniqueName(String baseName) {
		// Names are only handed out once a temp repository is set.
		if (tempRepository == null) {
			return null;
		}
		// The suffix ranges from 0 to 100000 inclusive; for example, 0.123456 times 100000 is
		// 12345.6, which rounds to 12346.
		return baseName + " Temp " + Integer.toString((int) Math.round(Math.random() * RANDOM_COUNTER));
	}

	/**
	 * Creates a new repository at the location given by the user in a {@link NewTemporaryRepositoryDialog}.
	 */
	private static void createNewTempRepository() {
		NewTemporaryRepositoryDialog dialog = new NewTemporaryRepositoryDialog();
		dialog.setVisible(true);
		// This is read only after setVisible returns, which for the modal dialog means it has been
		// closed or hidden.
		setTempRepository(dialog.getLocalRepository());
		dialog.dispose();
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TEMPORARY_REPOSITORY_CREATE);
	}

	/**
	 * Defines the repository to be used as temp repository
	 */
	private static void setTempRepository(FilesystemRepositoryAdapter newTempRepository) {
		tempRepository = newTempRepository;
		saveTempRepository();
	}

	/**
	 * Saves the current repository location to the {@link #TEMP_REPOSITORY_FILE_NAME} file in resolved working dir.
	 */
	private static void saveTempRepository() {
		// null is never written, so a cancelled dialog leaves the previously saved file in place.
		if (tempRepository == null) {
			return;
		}
		// The file is overwritten completely on every save.
		File file = DirectoryService.resolveWorkingDir(TEMP_REPOSITORY_FILE_NAME).toFile();
		try (FileWriter fw = new FileWriter(file);
			 PrintWriter out = new PrintWriter(fw)) {
			out.println(tempRepository.getName());
			// The second line is a fixed marker; loading skips it and only warns when a third line
			// exists.
			out.println("this line is here on purpose - do not delete");
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot write location of temp repository.", e);
		}
	}

	/**
	 * Tries to locate the previously saved temp repository.
	 */
	public static void loadTempRepository() {
		// default is no repository
		tempRepository = null;
		File file = DirectoryService.resolveWorkingDir(TEMP_REPOSITORY_FILE_NAME).toFile();
		// Without a saved file the field stays null, and the next getTempRepository call asks the
		// user.
		if (!file.exists()) {
			return;
		}
		BufferedReader in = null;
		try (FileReader fr = new FileReader(file)) {
			in = new BufferedReader(fr);
			String tempRepositoryName = null;
			String line = in.readLine();
			// An empty file yields no name, so no lookup is attempted.
			if (line != null) {
				tempRepositoryName = line;
			}
			// skip this line
			in.readLine();
			// A third line only causes a warning; the name from the first line is still used.
			line = in.readLine();
			if (line != null) {
				LogService.getRoot().log(Level.WARNING, "Too many lines in temporary repository file.");
			}

			if (tempRepositoryName != null) {
				try {
					// If the lookup fails, the field stays null and the user is asked again on
					// next use.
					tempRepository = RepositoryManager.getInstance(null).getRepository(tempRepositoryName);
				} catch (RepositoryException e) {
					LogService.getRoot().log(Level.SEVERE, "Cannot create temp directory - potentially deleted.  Need to create a new one.", e);
				}
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING,
					I18N.getMessage(LogService.getRoot().getResourceBundle(),
							"com.solrevex.gui.SolreVexGUI.reading_history_file_error"),
					e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING,
							I18N.getMessage(LogService.getRoot().getResourceBundle(),
									"com.solrevex.gui.SolreVexGUI.reading_history_file_error"),
							e);
				}
			}
		}
	}


}
