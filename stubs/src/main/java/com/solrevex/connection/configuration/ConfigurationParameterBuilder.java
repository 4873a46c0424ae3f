// Stand-in for the SolreVex Studio core: builds one stored connection value.
package com.solrevex.connection.configuration;

public class ConfigurationParameterBuilder {

	private final String name;
	private final boolean encrypted;
	private String value;
	private String injectorName;
	private boolean enabled = true;

	public ConfigurationParameterBuilder(String name, boolean encrypted) {
		this.name = name;
		this.encrypted = encrypted;
	}

	public ConfigurationParameterBuilder withValue(String value) {
		this.value = value;
		return this;
	}

	public ConfigurationParameterBuilder disable() {
		this.enabled = false;
		return this;
	}

	public ConfigurationParameter build() {
		return new ConfigurationParameterImpl(name, value, encrypted, injectorName, enabled);
	}
}
