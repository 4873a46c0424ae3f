/*
 * Keeps string settings in a concurrent map and persists them as a two-column example set (Key,
 * Value) under a name in a repository folder. The constructor loads any stored entry into the map.
 * Every put updates the map and then rewrites the whole entry: it deletes the old one and creates
 * a new one. Typed getters parse the stored strings, and when a key is missing they write the
 * default back so it gets persisted. Repository and parse failures are logged as warnings and fall
 * back to defaults rather than being thrown.
 */
package com.solrevex.extension.mdm.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * This class manages settings and preferences for extension of MDM.
 *
 *
 */
public class Settings {

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern
	 * includes the zone so put(Date) and getDate round-trip.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ"));

	/**
	 * Column names used both when reading and when writing the entry, so changing them stops older
	 * stored entries from being read.
	 */
	private static final String KEY_ATT = "Key";
	private static final String VALUE_ATT = "Value";
	private RepositoryLocation parentFolder;
	private String settingsName;
	/**
	 * ConcurrentHashMap rejects null keys and values with NullPointerException, which is why the
	 * getters skip storing a null default.
	 */
	private Map<String, String> settings = new ConcurrentHashMap<>();

	public Settings(RepositoryLocation parentFolder, String settingsName) {
		this.parentFolder = parentFolder;
		this.settingsName = settingsName;
		ExampleSet settingsExampleSet = null;
		synchronized (this) {
			try {
				RepositoryLocation settingsLocation = new RepositoryLocation(parentFolder, settingsName);
				// When nothing is stored under the name, the entry is null and the map starts
				// empty.
				IOObjectEntry settingsEntry = (IOObjectEntry) settingsLocation.locateEntry();
				if (settingsEntry != null) {
					settingsExampleSet = (ExampleSet) settingsEntry.retrieveData(null);
				}
			} catch (MalformedRepositoryLocationException | RepositoryException e) {
				// On a read failure the map stays empty, and the next put overwrites the stored
				// entry with only what is in memory.
				LogService.getRoot().log(Level.WARNING,
						"Problem when reading settings from " + parentFolder + ": " + e.getMessage(), e);
			}
		}
		// read the stored key/value pairs
		if (settingsExampleSet != null) {
			Attribute keyAtt = settingsExampleSet.getAttributes().get(KEY_ATT);
			Attribute valueAtt = settingsExampleSet.getAttributes().get(VALUE_ATT);
			// Rows are copied in order, so with a duplicate key the later row's value wins.
			for (Example example : settingsExampleSet) {
				String key = example.getValueAsString(keyAtt);
				String value = example.getValueAsString(valueAtt);
				settings.put(key, value);
			}
		}
	}

	/**
	 * Each call rewrites every setting, so the cost grows with the number of keys.
	 */
	public synchronized void put(String key, String value) {
		settings.put(key, value);
		store();
	}

	public synchronized void put(String key, boolean value) {
		put(key, Boolean.toString(value));
	}

	public synchronized void put(String key, int value) {
		put(key, Integer.toString(value));
	}

	public synchronized void put(String key, double value) {
		put(key, Double.toString(value));
	}

	public synchronized void put(String key, Date value) {
		put(key, DATE_FORMAT.get().format(value));
	}

	/**
	 * A missing key with a non-null default stores that default, so isDefined returns true
	 * afterwards.
	 */
	public synchronized String get(String key, String defaultValue) {
		try {
			String result = settings.get(key);
			if (result != null) {
				return result;
			}
			if (defaultValue != null) {
				put(key, defaultValue);
			}
			return defaultValue;
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING,
					"Problems when deriving value from repository Settings (use default): " + e.getMessage());
			return defaultValue;
		}
	}

	/**
	 * Checks whether the given key is defined
	 *
	 * @param key
	 *            key of the value
	 * @return {@code true} if the key is defined in settings, {@code false} otherwise
	 */
	public boolean isDefined(String key) {
		// Not synchronized; it relies on the concurrent map for a consistent read.
		return settings.containsKey(key);
	}

	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		try {
			String result = settings.get(key);
			if (result == null) {
				put(key, defaultValue);
				return defaultValue;
			}
			// Boolean.valueOf never throws: "TRUE" gives true, while "yes" or "1" give false.
			return Boolean.valueOf(result);
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING,
					"Problems when deriving value from repository Settings (use default): " + e.getMessage());
			return defaultValue;
		}
	}

	public synchronized double getDouble(String key, double defaultValue) {
		try {
			String result = settings.get(key);
			if (result == null) {
				// A NaN default is returned but not stored, so the key stays undefined.
				if (!Double.isNaN(defaultValue)) {
					put(key, defaultValue);
				}
				return defaultValue;
			}
			// An unparsable string such as "abc" throws NumberFormatException, which is caught
			// below; the default is returned and the stored text is left unchanged.
			return Double.valueOf(result);
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING,
					"Problems when deriving value from repository Settings (use default): " + e.getMessage());
			return defaultValue;
		}
	}

	public synchronized int getInt(String key, int defaultValue) {
		try {
			String result = settings.get(key);
			if (result == null) {
				// An int widened to double is never NaN, so a missing key always gets its default
				// stored.
				if (!Double.isNaN(defaultValue)) {
					put(key, defaultValue);
				}
				return defaultValue;
			}
			// A stored "12.5" fails Integer parsing and yields the default.
			return Integer.valueOf(result);
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING,
					"Problems when deriving value from repository Settings (use default): " + e.getMessage());
			return defaultValue;
		}
	}

	public synchronized Date getDate(String key, Date defaultValue) {
		String result = settings.get(key);
		try {
			if (result == null) {
				if (defaultValue != null) {
					put(key, defaultValue);
				}
				return defaultValue;
			}
			try {
				// The text must match the pattern written by put(Date); on a mismatch, a non-null
				// default replaces the stored text.
				return DATE_FORMAT.get().parse(result);
			} catch (ParseException e) {
				LogService.getRoot().log(Level.WARNING,
						"Problems when parsing date value from repository Settings (use default): " + e.getMessage());
				if (defaultValue != null) {
					put(key, defaultValue);
				}
				return defaultValue;
			}
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING,
					"Problems when deriving value from repository Settings (use default): " + e.getMessage());
			return defaultValue;
		}
	}

	/**
	 * Deletes the stored settings entry from the repository.
	 */
	public synchronized void deleteSettings() {
		try {
			RepositoryLocation settingsLocation = new RepositoryLocation(parentFolder, settingsName);
			IOObjectEntry settingsEntry = (IOObjectEntry) settingsLocation.locateEntry();
			if (settingsEntry != null) {
				settingsEntry.delete();
			}
		} catch (RepositoryException | MalformedRepositoryLocationException e) {
			LogService.getRoot().log(Level.WARNING, "Problems when creating repository location for settings entry in "
					+ parentFolder + ": " + e.getMessage(), e);
		}
	}

	private synchronized void store() {
		// The old entry is removed first; if creating the new one fails, the repository holds no
		// settings while the map keeps its values.
		deleteSettings();
		try {

			Attribute keyAtt = AttributeFactory.createAttribute(KEY_ATT, Ontology.NOMINAL);
			Attribute valueAtt = AttributeFactory.createAttribute(VALUE_ATT, Ontology.NOMINAL);
			ExampleSetBuilder builder = ExampleSets.from(Arrays.asList(keyAtt, valueAtt));

			for (Map.Entry<String, String> entry : settings.entrySet()) {
				// Nominal values are stored as the double index returned by mapString for each
				// string.
				builder.addRow(new double[] { keyAtt.getMapping().mapString(entry.getKey()),
						valueAtt.getMapping().mapString(entry.getValue()) });
			}
			ExampleSet settings = builder.build();
			try {
				// The cast assumes the parent location is a folder; if it is not, or if no entry
				// is found, the exception reaches the outer handler.
				Folder folder = (Folder) parentFolder.locateEntry();
				folder.createIOObjectEntry(settingsName, settings, null, null);
			} catch (RepositoryException e) {
				LogService.getRoot().log(Level.WARNING,
						"Problems when storing settings in " + parentFolder + ": " + e.getMessage(), e);
			}
		} catch (Throwable e) {
			LogService.getRoot().log(Level.WARNING, "Repository tree hung: " + e.getMessage());
		}
	}

}
