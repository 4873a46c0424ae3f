// Stand-in for the SolreVex Studio core: told when a setting changes or the settings are saved.
package com.solrevex.tools.parameter;

public interface ParameterChangeListener {

	void informParameterChanged(String key, String value);

	void informParameterSaved();
}
