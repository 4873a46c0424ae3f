/*
 * Reads and writes the repository subset configuration file as pretty-printed JSON through
 * Jackson. Reading tries the version 2 layout first and falls back to the version 1 map, upgrading
 * it through StorageConverter. An absent or unreadable file, or JSON that fits neither layout,
 * yields null. Writing drops reserved subset names, stores ContainsMatchingSet entries as
 * expressions and other sets as name lists, and logs write errors as warnings instead of throwing.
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

	public static StorageV2 readConfiguration(File configFile) throws IOException {
		// Null, missing and unreadable files all fall through to the final return of null.
		if (configFile != null && configFile.exists() && configFile.canRead()) {
			ObjectMapper mapper = new ObjectMapper();
			String json = Tools.readTextFile(new FileInputStream(configFile));

			// try to read in the latest version first if this fails (and only then)
			// try again with the older version to convert up then
			try {
				// A version 1 file is a bare object of name to array, which normally fails here
				// because Jackson by default rejects its unknown keys, and that triggers the
				// fallback below.
				return mapper.readValue(json, StorageV2.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when the version 2 parse threw; the same JSON text is parsed again as a
			// version 1 map and upgraded.
			try {
				StorageV1 storage = mapper.readValue(json, StorageV1.class);
				return StorageConverter.from(storage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void storeConfiguration(File repositorySubsetConfigurationFile,
										  Map<String, Set<String>> subsets) {

		// default to the latest storage version
		storeConfigurationV2(repositorySubsetConfigurationFile, subsets);
	}

	public static void createBackupfile(File file) {
		try {
			if (file.exists()) {
				// The backup sits beside the original, so subsets.json is copied to
				// subsets.json-backup, and an earlier backup is overwritten.
				File backup = new File(file.getAbsolutePath()+"-backup");
				FileUtils.copyFile(file, backup);
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot backup file: " + e, e);
		}
	}

	/**
	 * Stores the configuration in version 2 format. Starting with this version
	 * also regular expression based subset selections are stored
	 */
	static void storeConfigurationV2(File repositorySubsetConfigurationFile,
									 Map<String, Set<String>> subsets) {
		StorageV2 storeThis = new StorageV2();
		for (Map.Entry<String, Set<String>> entry : subsets.entrySet()) {
			// exclude internal names
			if (!RepositorySubsetManager.isReservedName(entry.getKey())) {
				// For a dynamic set only the value from getPart is written, not the set's
				// elements.
				if (entry.getValue() instanceof ContainsMatchingSet) { // regexp entry
					storeThis.addDynamic(entry.getKey(), ((ContainsMatchingSet)entry.getValue()).getPart());
				} else {
					// Other sets are copied into a list, so the stored order follows the set's
					// iteration order.
					storeThis.addList(entry.getKey(), new ArrayList<>(entry.getValue()));
				}
			}

		}
		try {
			writeObjectToFile(repositorySubsetConfigurationFile, storeThis);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot save repository subsets configuration: " + e, e);
		}
	}

	/**
	 * Writes the configuration in version 1 format after backing up the existing file.
	 */
	static void storeConfigurationV1(File repositorySubetConfigurationFile,
									 Map<String, Set<String>> subsets) {
		// Unlike the version 2 writer, this one keeps a backup copy of the existing file before
		// overwriting it.
		createBackupfile(repositorySubetConfigurationFile);
		StorageV1 storeThis = new StorageV1();
		// No expression is stored in this format; every kept set, dynamic ones included, is
		// written as a list of its elements.
		subsets.entrySet().stream()
				// exclude internal names
				.filter(e -> !RepositorySubsetManager.isReservedName(e.getKey()))
				.forEach(entry -> storeThis.put(entry.getKey(), new ArrayList<>(entry.getValue())));
		try {
			writeObjectToFile(repositorySubetConfigurationFile, storeThis);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot save repository subsets configuration: " + e, e);
		}
	}

	private static void writeObjectToFile(File file, Object object) throws IOException {
		ObjectMapper om = new ObjectMapper();
		ObjectWriter objectWriter = om.writerWithDefaultPrettyPrinter();
		// Serializes through the getters, so a StorageV2 becomes an object with a values array,
		// and unset fields appear as null.
		String string = objectWriter.writeValueAsString(object);
		Tools.writeTextFile(file, string);
	}

}
