/*
 * Keeps a single temporary repository in a static field and persists its name to a two-line user
 * config file. loadTempRepository restores the field from that file by looking the name up in the
 * repository manager. getTempRepository checks that the cached repository is still registered. If
 * it is not, getTempRepository opens the modal creation dialog, then stores and saves whatever the
 * dialog returns. createUniqueName only produces names once a repository is known.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.FileSystemService;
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
 * This class handles all actions related to a temporary repository holding sample data etc.
 *
 */
public class TemporaryRepositoryManager {

    /**
     * Resolved through FileSystemService into the user configuration location; saveTempRepository
     * and loadTempRepository share this name.
     */
    private static final String TEMP_REPOSITORY_FILE_NAME = "prep_temp_repository";
    /**
     * Math.round(Math.random() * 100000) yields an integer from 0 to 100000 inclusive.
     */
    private static final int RANDOM_COUNTER = 100000;
    private static Repository tempRepository;

    public static Repository getTempRepository() {
        Repository repository = null;
        if (tempRepository != null) {
            try {
                // The lookup only confirms that a repository with the cached name still exists;
                // the method returns the cached field, not this result.
                repository = RepositoryManager.getInstance(null).getRepository(tempRepository.getName());
            } catch (RepositoryException e) {
                LogService.getRoot().log(Level.WARNING,"Temporary repository not defined yet or was deleted... create new one.");
            }
        }
        // Reached when nothing was cached, the lookup threw, or it returned null; if the user then
        // closes the dialog without finishing, the field becomes null and null is returned.
        if (repository == null) {
            createNewTempRepository();
        }
        return tempRepository;
    }

    /**
     * Skips both the registry check and the dialog, so the result may be null or a repository that
     * has since been removed.
     */
    public static Repository getTempRepositoryWithoutCheck() {
        return tempRepository;
    }

    public static String createUniqueName(String originalName) {
        if (tempRepository == null) {
            return null; // temp repo not defined
        }
        // For example, "Sales" with a random draw of 0.04821 gives "Sales Temp 4821".
        return originalName + " Temp " + Integer.toString((int) Math.round(Math.random() * RANDOM_COUNTER));
    }


    private static void createNewTempRepository() {
        NewTemporaryRepositoryDialog dialog = new NewTemporaryRepositoryDialog();
        // Blocks here because the dialog is modal; getLocalRepository is read only after it has
        // been hidden or closed.
        dialog.setVisible(true);
        setTempRepository(dialog.getLocalRepository());
        dialog.dispose();
        // Logged after every dialog, whether or not a repository was actually created.
        UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TEMPORARY_REPOSITORY_CREATE);
    }

    private static void setTempRepository(FilesystemRepositoryAdapter newTempRepository) {
        tempRepository = newTempRepository;
        // Saved immediately, so a later loadTempRepository finds the same name; a null repository
        // leaves the file untouched.
        saveTempRepository();
    }

    private static void saveTempRepository() {
        if (null == tempRepository) {
            return;
        }
        File file = FileSystemService.getUserConfigFile(TEMP_REPOSITORY_FILE_NAME);
        // The file is overwritten with exactly two lines, the repository name followed by a fixed
        // marker line, which loadTempRepository expects.
        try (FileWriter fw = new FileWriter(file); PrintWriter out = new PrintWriter(fw)){
            out.println(tempRepository.getName());
            out.println("this line is here on purpose - do not delete");
        } catch (IOException e) {
            LogService.getRoot().log(Level.SEVERE,"Cannot write location of temp repository.", e);
        }
    }

    public static void loadTempRepository() {
        // Reset first, so a missing file, a read error or a failed lookup all leave the field null
        // and make getTempRepository prompt again.
        tempRepository = null;
        File file = FileSystemService.getUserConfigFile(TEMP_REPOSITORY_FILE_NAME);
        if (!file.exists()) {
            return;
        }
        BufferedReader in = null;
        try (FileReader fr = new FileReader(file)) {
            in = new BufferedReader(fr);
            String tempRepositoryName = null;

            String line = in.readLine();
            if (line != null) {
                // first line is name of temporary repository
                tempRepositoryName = line;
            }
            // second line is a fixed marker line
            in.readLine();
            // A third line means the file has been edited by hand; it is only logged, and the
            // first line is still used.
            line = in.readLine(); // should not exist
            if (line != null) {
                LogService.getRoot().log(Level.WARNING,"Too many lines in temporary repository file.");
            }

            if (tempRepositoryName != null) {
                try {
                    // If the lookup throws, the field stays null and the next getTempRepository
                    // call opens the creation dialog.
                    tempRepository = RepositoryManager.getInstance(null).getRepository(tempRepositoryName);
                } catch (RepositoryException e) {
                    LogService.getRoot().log(Level.SEVERE,"Cannot create temp directory - potentially deleted.  Need to create a new one.", e);
                }
            }
        } catch (IOException e1) {
            LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(),
                    "com.solrevex.gui.SolreVexGUI.reading_history_file_error"), e1);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(),
                            "com.solrevex.gui.SolreVexGUI.reading_history_file_error"), e);
                }
            }
        }
    }
}
