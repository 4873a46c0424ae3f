package com.solrevex.extension.jdbc.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;

/** Finding JDBC drivers in jar files and asking a driver for its connection properties. */
public final class JDBCTools {

	private static final String DRIVER_SERVICE = "META-INF/services/" + Driver.class.getName();

	private JDBCTools() {}

	/**
	 * The driver class names in the jar: those it declares as {@link Driver} services, or else its classes named
	 * *Driver that implement {@link Driver}.
	 */
	public static List<String> getJDBCDriver(File jar) throws IOException {
		List<String> drivers = new ArrayList<>();
		try (JarFile jarFile = new JarFile(jar)) {
			JarEntry service = jarFile.getJarEntry(DRIVER_SERVICE);
			if (service != null) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(service), StandardCharsets.UTF_8))) {
					reader.lines().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty()).distinct().forEach(drivers::add);
				}
				return drivers;
			}
			try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, JDBCTools.class.getClassLoader())) {
				for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.endsWith("Driver.class") && !name.contains("$")) {
						String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
						try {
							Class<?> c = Class.forName(className, false, loader);
							if (Driver.class.isAssignableFrom(c) && !c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
								drivers.add(className);
							}
						} catch (ClassNotFoundException | LinkageError ex) {
							// not a loadable class
						}
					}
				}
			}
		}
		return drivers;
	}

	/** The properties that the driver of the class in these jars accepts for the URL, given the current ones. */
	public static DriverPropertyInfo[] getAdvancedProperties(URL[] jars, String driverClass, String url, Properties current)
			throws SQLException {
		List<String> files = new ArrayList<>();
		for (URL jar : jars) {
			try {
				files.add(Paths.get(jar.toURI()).toString());
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new SQLException("Not a driver file: " + jar, e);
			}
		}
		Driver driver = JDBCProperties.getDriver(driverClass, String.join(",", files));
		if (driver == null) {
			throw new SQLException("Could not find driver for class " + driverClass);
		}
		return driver.getPropertyInfo(url, current);
	}
}
