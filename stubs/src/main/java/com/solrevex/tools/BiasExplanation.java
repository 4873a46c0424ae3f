// Stand-in for the SolreVex Studio core: why a column may carry a bias (its name or its values), with the details found.
package com.solrevex.tools;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BiasExplanation implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum BiasTypes {
		NAME, VALUES
	}

	private final BiasTypes type;
	private final Map<String, Object> properties = new LinkedHashMap<>();

	public BiasExplanation(BiasTypes type) {
		this.type = type;
	}

	public BiasTypes getType() {
		return type;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
}
