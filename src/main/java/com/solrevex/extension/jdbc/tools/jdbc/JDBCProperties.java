package com.solrevex.extension.jdbc.tools.jdbc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.solrevex.extension.jdbc.connection.ConnectionIsolationClassLoader;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.container.Pair;

/**
 * The settings of one kind of database for legacy connection entries (name, default port, URL prefix, separator,
 * driver classes and driver jars), and the loading of JDBC drivers from jar files, each set of jars in its own
 * {@link ConnectionIsolationClassLoader}.
 */
public class JDBCProperties {

	/**
	 * The setting that names the JDBC driver files: jar files or folders of jar files, separated by the platform's
	 * path separator.
	 */
	public static final String PROPERTY_JDBC_DRIVER_FILES = "solrevex.tools.jdbc.driver_files";

	/** A class loader over the driver files named by {@link #PROPERTY_JDBC_DRIVER_FILES}. */
	public static final URLClassLoader LIB_JDBC_CL = new URLClassLoader(driverFileURLs(),
			JDBCProperties.class.getClassLoader());

	private static final Map<List<URL>, ConnectionIsolationClassLoader> LOADERS = new HashMap<>();

	private static final Map<Pair<ClassLoader, String>, Driver> DRIVERS = new HashMap<>();

	private final String name;
	private final String defaultPort;
	private final String urlPrefix;
	private final String dbNameSeperator;
	private final String[] driverClasses;
	private final String driverJarFile;

	public JDBCProperties(String name, String defaultPort, String urlPrefix, String dbNameSeperator, String[] driverClasses,
			String driverJarFile) {
		this.name = name;
		this.defaultPort = defaultPort;
		this.urlPrefix = urlPrefix;
		this.dbNameSeperator = dbNameSeperator;
		this.driverClasses = driverClasses;
		this.driverJarFile = driverJarFile;
	}

	public String getName() {
		return name;
	}

	public String getDefaultPort() {
		return defaultPort;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public String getDbNameSeperator() {
		return dbNameSeperator;
	}

	public String[] getDriverClasses() {
		return driverClasses;
	}

	/** The driver jar files, comma-separated. */
	public String getDriverJarFile() {
		return driverJarFile;
	}

	private static URL[] driverFileURLs() {
		List<URL> urls = new ArrayList<>();
		String setting = ParameterService.getParameterValue(PROPERTY_JDBC_DRIVER_FILES);
		if (setting != null) {
			for (String entry : setting.split(File.pathSeparator)) {
				File file = new File(entry.trim());
				File[] files = file.isDirectory() ? file.listFiles((dir, n) -> n.endsWith(".jar")) : new File[] { file };
				if (files != null) {
					Arrays.sort(files);
					for (File f : files) {
						if (f.isFile()) {
							addURL(urls, f);
						}
					}
				}
			}
		}
		return urls.toArray(new URL[0]);
	}

	private static void addURL(List<URL> urls, File file) {
		try {
			urls.add(file.toURI().toURL());
		} catch (MalformedURLException e) {
			LogService.getRoot().log(Level.WARNING, "Skipping JDBC driver file " + file, e);
		}
	}

	/**
	 * The driver of the given class. It is loaded from the given jar files (comma-separated), or from the files of
	 * {@link #LIB_JDBC_CL} where none are given, in their own {@link ConnectionIsolationClassLoader}, and is then
	 * registered with the {@link DriverManager} wrapped in a {@link DriverAdapter}. A driver on the class path is
	 * returned as it is. Null where the class cannot be loaded as a driver.
	 */
	public static synchronized Driver getDriver(String className, String commaSeparatedJars) {
		if (className == null || className.isBlank()) {
			return null;
		}
		List<URL> urls = new ArrayList<>();
		if (commaSeparatedJars == null || commaSeparatedJars.isBlank()) {
			urls.addAll(Arrays.asList(LIB_JDBC_CL.getURLs()));
		} else {
			for (String jar : commaSeparatedJars.split(",")) {
				if (!jar.isBlank()) {
					addURL(urls, Paths.get(jar.trim()).toFile());
				}
			}
		}
		if (!urls.isEmpty()) {
			ConnectionIsolationClassLoader loader = LOADERS.computeIfAbsent(List.copyOf(urls),
					k -> new ConnectionIsolationClassLoader(k.toArray(new URL[0]), JDBCProperties.class.getClassLoader()));
			Pair<ClassLoader, String> key = new Pair<>(loader, className);
			Driver driver = DRIVERS.get(key);
			if (driver == null) {
				try {
					Class<?> driverClass = Class.forName(className, true, loader);
					if (Driver.class.isAssignableFrom(driverClass) && driverClass.getClassLoader() == loader) {
						driver = new DriverAdapter((Driver) driverClass.getConstructor().newInstance());
						DriverManager.registerDriver(driver);
						DRIVERS.put(key, driver);
					}
				} catch (ReflectiveOperationException | LinkageError | SQLException e) {
					LogService.getRoot().log(Level.FINE, "Cannot load JDBC driver " + className + " from " + urls, e);
				}
			}
			if (driver != null) {
				return driver;
			}
		}
		try {
			Class<?> driverClass = Class.forName(className, true, JDBCProperties.class.getClassLoader());
			return Driver.class.isAssignableFrom(driverClass) ? (Driver) driverClass.getConstructor().newInstance() : null;
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}
}
