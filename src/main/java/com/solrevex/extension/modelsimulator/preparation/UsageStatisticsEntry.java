package com.solrevex.extension.modelsimulator.preparation;

/**
 * One setting of a data path operator (key and value), logged with the usage statistics of Turbo Prep.
 */
public class UsageStatisticsEntry {

	private final String key;
	private final String value;

	public UsageStatisticsEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
