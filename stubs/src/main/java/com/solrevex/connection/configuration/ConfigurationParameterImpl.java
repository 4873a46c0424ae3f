// Stand-in for the SolreVex Studio core: a plain stored connection value.
package com.solrevex.connection.configuration;

public class ConfigurationParameterImpl implements ConfigurationParameter {

	private final String name;
	private String value;
	private final boolean encrypted;
	private final String injectorName;
	private boolean enabled;

	public ConfigurationParameterImpl(String name, String value, boolean encrypted, String injectorName, boolean enabled) {
		this.name = name;
		this.value = value;
		this.encrypted = encrypted;
		this.injectorName = injectorName;
		this.enabled = enabled;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getInjectorName() {
		return injectorName;
	}
}
