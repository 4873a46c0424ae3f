// Stand-in for the SolreVex Studio core: the studio's settings (preferences) by key.
package com.solrevex.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ParameterService {

	private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

	private ParameterService() {}

	/** The value set for the key, else the system property of that name, else null. */
	public static String getParameterValue(String key) {
		String value = VALUES.get(key);
		return value != null ? value : System.getProperty(key);
	}

	/** Sets the value; null removes it. */
	public static void setParameterValue(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value);
		}
	}
}
