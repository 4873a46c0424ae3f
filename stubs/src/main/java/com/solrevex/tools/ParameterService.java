// Stand-in for the SolreVex Studio core: the studio's settings; a setting not set here is read from the system properties.
package com.solrevex.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ParameterService {

	private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

	private ParameterService() {}

	public static String getParameterValue(String key) {
		String value = VALUES.get(key);
		return value != null ? value : System.getProperty(key);
	}

	public static void setParameterValue(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value);
		}
	}
}
