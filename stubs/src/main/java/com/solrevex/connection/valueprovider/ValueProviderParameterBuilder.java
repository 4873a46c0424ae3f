// Stand-in for the SolreVex Studio core: builds one value provider parameter.
package com.solrevex.connection.valueprovider;

import com.solrevex.connection.gui.model.ValueProviderParameterModel;

public class ValueProviderParameterBuilder {

	private final String name;
	private final boolean encrypted;
	private String value;

	public ValueProviderParameterBuilder(String name, boolean encrypted) {
		this.name = name;
		this.encrypted = encrypted;
	}

	public ValueProviderParameterBuilder withValue(String value) {
		this.value = value;
		return this;
	}

	public ValueProviderParameter build() {
		return new ValueProviderParameterModel(name, value, encrypted);
	}
}
