/*
 * Keeps the legacy connections read from the properties file in the user folder as one
 * unmodifiable list, which init builds and swaps in whole. Saving rewrites the file and then calls
 * init again, so the list follows the file; lookups search the current list by name. Until init
 * runs the list is empty and no lookup finds anything.
 */
package com.solrevex.extension.jdbc.tools.jdbc.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

/**
 * The legacy database connections by name, read at {@link #init()} from {@value #CONNECTIONS_FILE} in the user folder:
 * per connection <code>&lt;name&gt;.url_prefix</code> (e.g. <code>jdbc:postgresql://</code>), <code>.host</code>,
 * <code>.port</code>, <code>.database</code>, <code>.user</code>, <code>.password</code>, <code>.driver</code> (driver
 * class) and optionally <code>.driver_file</code> (the driver's jar).
 */
public final class DatabaseConnectionService {

	public static final String CONNECTIONS_FILE = "connections.properties";

	/**
	 * Volatile and replaced as a whole, so a reader sees either the old or the new list, never one
	 * half built.
	 */
	private static volatile List<FieldConnectionEntry> entries = Collections.emptyList();

	private DatabaseConnectionService() {
	}

	public static void init() {
		File file = new File(FileSystemService.getUserSolreVexDir(), CONNECTIONS_FILE);
		List<FieldConnectionEntry> read = new ArrayList<>();
		// With no file the list becomes empty, dropping entries read before.
		if (file.isFile()) {
			Properties values = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				// The failure is only logged; whatever keys were loaded, possibly none, are still
				// turned into entries.
				LogService.getRoot().warning("Cannot read " + file + ": " + e.getMessage());
			}
			TreeSet<String> names = new TreeSet<>();
			// A connection exists only where its ".url_prefix" key does: "pg.url_prefix" gives the
			// name "pg". The sorted set puts entries in name order and keeps names unique.
			values.stringPropertyNames().stream().filter(k -> k.endsWith(".url_prefix"))
					.forEach(k -> names.add(k.substring(0, k.length() - ".url_prefix".length())));
			for (String name : names) {
				String driver = values.getProperty(name + ".driver");
				String port = values.getProperty(name + ".port");
				JDBCProperties properties = new JDBCProperties(name, port, values.getProperty(name + ".url_prefix"), "/",
						driver == null ? new String[0] : new String[] { driver }, values.getProperty(name + ".driver_file"));
				String password = values.getProperty(name + ".password", "");
				// Host defaults to localhost and password to empty; the repository is null, so
				// every entry read is local.
				read.add(new FieldConnectionEntry(name, properties, values.getProperty(name + ".host", "localhost"), port,
						values.getProperty(name + ".database"), values.getProperty(name + ".user"), password.toCharArray(),
						new Properties(), null));
			}
		}
		entries = Collections.unmodifiableList(read);
	}

	public static List<FieldConnectionEntry> getConnectionEntries() {
		return entries;
	}

	/** Writes the entry into {@value #CONNECTIONS_FILE} (in place of one of its name) and reads the entries again. */
	public static synchronized void saveConnectionEntry(FieldConnectionEntry entry) throws IOException {
		File file = new File(FileSystemService.getUserSolreVexDir(), CONNECTIONS_FILE);
		Properties values = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			}
		}
		String name = entry.getName();
		// All eight keys are removed first because put skips null and empty values, which would
		// otherwise leave the old ones in place.
		for (String key : new String[] { "url_prefix", "host", "port", "database", "user", "password", "driver",
				"driver_file" }) {
			values.remove(name + "." + key);
		}
		JDBCProperties properties = entry.getProperties();
		// Written unconditionally, since init recognizes a connection only by this key.
		values.setProperty(name + ".url_prefix", properties.getUrlPrefix());
		put(values, name + ".host", entry.getHost());
		put(values, name + ".port", entry.getPort());
		put(values, name + ".database", entry.getDatabase());
		put(values, name + ".user", entry.getUser());
		put(values, name + ".password", new String(entry.getPassword()));
		// Only the first driver class is stored, matching init, which reads one.
		if (properties.getDriverClasses().length > 0) {
			values.setProperty(name + ".driver", properties.getDriverClasses()[0]);
		}
		put(values, name + ".driver_file", properties.getDriverJarFile());
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		}
		init();
	}

	/**
	 * A value left out here is read back by init as its default, such as localhost for the host.
	 */
	private static void put(Properties values, String key, String value) {
		if (value != null && !value.isEmpty()) {
			values.setProperty(key, value);
		}
	}

	public static ConnectionEntry getConnectionEntry(String name) {
		return entries.stream().filter(e -> e.getName().equals(name)).findFirst().orElse(null);
	}

	/** Connections of repositories are not kept here: only a local entry (no repository name) is found. */
	public static ConnectionEntry getConnectionEntry(String name, String repositoryName, RepositoryAccessor accessor) {
		ConnectionEntry entry = getConnectionEntry(name);
		// A null repository name matches any entry; since init stores no repository, any other
		// name finds nothing.
		return entry != null && (repositoryName == null || repositoryName.equals(entry.getRepository())) ? entry : null;
	}
}
