// Stand-in for the SolreVex Studio core: a value provider handler with its type and parameters.
package com.solrevex.connection.valueprovider.handler;

import java.util.List;

import com.solrevex.connection.valueprovider.ValueProviderParameter;

public abstract class BaseValueProviderHandler implements ValueProviderHandler {

	private final String type;
	private final List<ValueProviderParameter> parameters;

	protected BaseValueProviderHandler(String type, List<ValueProviderParameter> parameters) {
		this.type = type;
		this.parameters = List.copyOf(parameters);
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public List<ValueProviderParameter> getParameters() {
		return parameters;
	}
}
