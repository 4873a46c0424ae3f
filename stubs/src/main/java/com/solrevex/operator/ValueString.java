// Stand-in for the SolreVex Studio core: a text value an operator offers (for logging) under a key.
package com.solrevex.operator;

public abstract class ValueString {

	private final String key;

	private final String description;

	public ValueString(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public abstract String getStringValue();
}
