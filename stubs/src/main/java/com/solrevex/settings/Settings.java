// Stand-in for the SolreVex Studio core: settings read by key (the values that ParameterService holds), and their
// listeners, told through the settings service.
package com.solrevex.settings;

import com.solrevex.tools.ParameterService;
import com.solrevex.tools.parameter.ParameterChangeListener;

public final class Settings {

	private Settings() {}

	public static String getSetting(String key) {
		return ParameterService.getParameterValue(key);
	}

	/** A setting of a group (an extension's or library's own settings), kept as the setting {@code group.key}. */
	public static String getSetting(String group, String key) {
		return ParameterService.getParameterValue(group + "." + key);
	}

	public static void setSetting(String group, String key, String value) {
		ParameterService.setParameterValue(group + "." + key, value);
	}

	public static void addSettingsListener(SettingsListener listener) {
		ParameterService.registerParameterChangeListener(new ParameterChangeListener() {

			@Override
			public void informParameterChanged(String key, String value) {
				listener.settingUpdated(null, key, value);
			}

			@Override
			public void informParameterSaved() {
				// only changes are told
			}
		});
	}
}
