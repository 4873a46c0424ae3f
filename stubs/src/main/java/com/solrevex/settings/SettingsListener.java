// Stand-in for the SolreVex Studio core: told when a setting changes.
package com.solrevex.settings;

public interface SettingsListener {

	void settingUpdated(String context, String key, String value);
}
