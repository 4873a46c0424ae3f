// Stand-in for the SolreVex Studio core: settings read by key (the values that ParameterService holds).
package com.solrevex.settings;

import com.solrevex.tools.ParameterService;

public final class Settings {

	private Settings() {}

	public static String getSetting(String key) {
		return ParameterService.getParameterValue(key);
	}
}
