// Stand-in for the SolreVex Studio core: the studio's settings, kept as strings and saved to settings.cfg in the user's studio folder; a setting not set there is read from the system properties.
package com.solrevex.tools;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.solrevex.parameter.ParameterType;

public final class ParameterService {

	private static final Map<String, ParameterType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, String> GROUPS = new ConcurrentHashMap<>();
	private static Properties values;
	private static final java.util.List<com.solrevex.tools.parameter.ParameterChangeListener> LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();

	private ParameterService() {}

	public static void registerParameter(ParameterType type) {
		TYPES.put(type.getKey(), type);
	}

	public static void registerParameter(ParameterType type, String group) {
		registerParameter(type);
		GROUPS.put(type.getKey(), group);
	}

	/** The settings dialog's group of the setting: the one it was registered with, else "g" of "solrevex.g.name", else "general". */
	public static String getGroup(String key) {
		String[] parts = key.split("\\.");
		return GROUPS.getOrDefault(key, parts.length > 2 && parts[0].equals("solrevex") ? parts[1] : "general");
	}

	/** The keys of the registered settings, sorted. */
	public static java.util.List<String> getParameterKeys() {
		return TYPES.keySet().stream().sorted().toList();
	}

	public static ParameterType getParameterType(String key) {
		return TYPES.get(key);
	}

	/** The value set (or saved before), else the system property of that name, else the registered default, else null. */
	public static synchronized String getParameterValue(String key) {
		String value = values().getProperty(key, System.getProperty(key));
		if (value == null && TYPES.containsKey(key)) {
			Object defaultValue = TYPES.get(key).getDefaultValue();
			value = defaultValue != null ? String.valueOf(defaultValue) : null;
		}
		return value;
	}

	public static void setParameterValue(String key, String value) {
		synchronized (ParameterService.class) {
			if (value == null) {
				values().remove(key);
			} else {
				values().setProperty(key, value);
			}
		}
		LISTENERS.forEach(listener -> listener.informParameterChanged(key, value));
	}

	/** The listener is told of every setting set from now on, and of every save. */
	public static void registerParameterChangeListener(com.solrevex.tools.parameter.ParameterChangeListener listener) {
		LISTENERS.add(listener);
	}

	public static synchronized void saveParameters() {
		try (Writer out = Files.newBufferedWriter(settingsFile().toPath(), StandardCharsets.UTF_8)) {
			values().store(out, "SolreVex Studio settings");
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot save the settings: " + e, e);
		}
		LISTENERS.forEach(com.solrevex.tools.parameter.ParameterChangeListener::informParameterSaved);
	}

	private static Properties values() {
		if (values == null) {
			values = new Properties();
			File file = settingsFile();
			if (file.exists()) {
				try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
					values.load(in);
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot read the settings: " + e, e);
				}
			}
		}
		return values;
	}

	private static File settingsFile() {
		return new File(FileSystemService.getUserSolreVexDir(), "settings.cfg");
	}
}
