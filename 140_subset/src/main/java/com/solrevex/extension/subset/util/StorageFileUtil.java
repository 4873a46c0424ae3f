/*
 * Saves the in-memory map of subset names to repository-name sets as pretty-printed JSON, and
 * loads it back into a StorageV2. Reading first parses the JSON as StorageV2 and, if that fails,
 * parses it as StorageV1 and converts it with StorageConverter. storeConfiguration always writes
 * the V2 layout. Only the V1 writer backs up the existing file first. Write failures are logged as
 * warnings and not thrown, so callers cannot detect a failed save.
 */
package com.solrevex.extension.subset.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.solrevex.extension.subset.ContainsMatchingSet;
import com.solrevex.extension.subset.RepositorySubsetManager;
import com.solrevex.extension.subset.model.StorageV1;
import com.solrevex.extension.subset.model.StorageV2;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class StorageFileUtil {

    /**
     * Read the configuration from the given file into a StorageV2 object.
     * This method provides backward compatibility to the former StorageV1 format object.
     * @return a StorageV2 object or null.
     */
    public static StorageV2 readConfiguration(File configFile) throws IOException {
        StorageV2 storageV2 = null;

        // A null, missing or unreadable file returns null without an exception, the same result as
        // content that matches neither format.
        if ((configFile != null) && (configFile.exists()) && (configFile.canRead())) {
            ObjectMapper mapper = new ObjectMapper();
            String json = Tools.readTextFile(new FileInputStream(configFile));
            try {
                // Any parse error drops through to the V1 attempt. The stack trace goes to
                // standard error, not the log service.
                storageV2 = mapper.readValue(json, StorageV2.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Now try to parse V1
                try {
                    StorageV1 storage = mapper.readValue(json, StorageV1.class);
                    storageV2 = StorageConverter.from(storage);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return storageV2;
    }

    /**
     * Store the given configuration
     */
    public static void storeConfiguration(File repositorySubsetConfigurationFile, Map<String, Set<String>> subsets) {
        storeConfigurationV2(repositorySubsetConfigurationFile, subsets);
    }

    public static void createBackupfile(File file) {
        try {
            if (file.exists()) {
                // The backup name adds a suffix to the full path, so /data/subsets.json is copied
                // to /data/subsets.json-backup. A copy failure is only logged.
                final File backup = new File(file.getAbsolutePath() + "-backup");
                FileUtils.copyFile(file, backup);
            }
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot backup file: " + e, e);
        }
    }

    /**
     * Store the subset content and type as StorageV2 to the file.
     */
    static void storeConfigurationV2(File repositorySubsetConfigurationFile, Map<String, Set<String>> subsets) {
        StorageV2 storeThis = new StorageV2();

        for (Map.Entry<String, Set<String>> entry : subsets.entrySet()) {
            // Reserved names are left out of the file, so they never reach the stored
            // configuration.
            if (!RepositorySubsetManager.isReservedName(entry.getKey())) {
                // A ContainsMatchingSet is saved as its getPart() string, not as the repository
                // names it currently contains.
                if (entry.getValue() instanceof ContainsMatchingSet) {
                    storeThis.addDynamic(entry.getKey(), ((ContainsMatchingSet) entry.getValue()).getPart());
                } else {
                    storeThis.addList(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
            }
        }

        try {
            // The map is read in its own iteration order, so the entry order in the file follows
            // that order.
            writeObjectToFile(repositorySubsetConfigurationFile, storeThis);
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot save repository subsets configuration: " + e, e);
        }
    }

    /**
     * Store the given subset names and the repositories within the subset as StorageV1 to the file.
     */
    static void storeConfigurationV1(File repositorySubetConfigurationFile, Map<String, Set<String>> subsets) {
        createBackupfile(repositorySubetConfigurationFile);
        StorageV1 storeThis = new StorageV1();

        subsets.entrySet()
                .stream()
                .filter(e -> !RepositorySubsetManager.isReservedName(e.getKey()))
                .forEach(entry -> {
                    // V1 has no entry type, so every set, including a ContainsMatchingSet, is
                    // saved as a plain list of its current members.
                    storeThis.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                });
        try {
            writeObjectToFile(repositorySubetConfigurationFile, storeThis);
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot save repository subsets configuration: " + e, e);
        }
    }


    private static void writeObjectToFile(File file, Object object) throws IOException {
        ObjectMapper om = new ObjectMapper();
        ObjectWriter objectWriter = om.writerWithDefaultPrettyPrinter();

        // The whole JSON text is built in memory before anything is written, so a serialization
        // error leaves the file untouched.
        String string = objectWriter.writeValueAsString(object);
        Tools.writeTextFile(file, string);
    }
}
