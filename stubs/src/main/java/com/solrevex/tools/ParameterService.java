// Stand-in for the SolreVex Studio core: the studio's settings: registered setting types and their values, saved to a properties file (system property solrevex.settings.file).
package com.solrevex.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.solrevex.parameter.ParameterType;

public final class ParameterService {

	private static final Map<String, ParameterType> TYPES = new LinkedHashMap<>();
	private static final Properties VALUES = new Properties();

	static {
		File file = settingsFile();
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				VALUES.load(in);
			} catch (IOException e) {
				LogService.getRoot().warning("Cannot read settings " + file + ": " + e);
			}
		}
	}

	private ParameterService() {}

	private static File settingsFile() {
		return new File(System.getProperty("solrevex.settings.file",
				System.getProperty("user.home") + File.separator + ".solrevex" + File.separator + "settings.properties"));
	}

	public static synchronized void registerParameter(ParameterType type) {
		TYPES.put(type.getKey(), type);
	}

	public static synchronized void registerParameter(ParameterType type, String group) {
		registerParameter(type);
	}

	public static synchronized ParameterType getParameterType(String key) {
		return TYPES.get(key);
	}

	/** The value set, else the registered type's default, else null. */
	public static synchronized String getParameterValue(String key) {
		String value = VALUES.getProperty(key);
		if (value == null && TYPES.containsKey(key)) {
			value = TYPES.get(key).getDefaultValueAsString();
		}
		return value;
	}

	public static synchronized void setParameterValue(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.setProperty(key, value);
		}
	}

	/** Writes the values set to the settings file. */
	public static synchronized void saveParameters() {
		File file = settingsFile();
		try {
			Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				VALUES.store(out, "settings");
			}
		} catch (IOException e) {
			LogService.getRoot().warning("Cannot write settings " + file + ": " + e);
		}
	}
}
