// Stand-in for the SolreVex Studio core: a stored configuration (old framework): a type id, a name and parameter values.
package com.solrevex.tools.config;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractConfigurable implements Configurable {

	private String name;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	@Override
	public abstract String getTypeId();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Sets the parameters from the values given. */
	public void configure(Map<String, String> parameters) {
		parameters.forEach(this::setParameter);
	}

	/** The action testing this configurable; null where it has none. */
	public TestConfigurableAction getTestAction() {
		return null;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
