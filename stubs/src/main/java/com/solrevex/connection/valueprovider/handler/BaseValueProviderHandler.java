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

	/** A type without parameters. */
	protected BaseValueProviderHandler(String type) {
		this(type, List.of());
	}

	/** Whether the user configures a provider of this type (its parameters). */
	public boolean isConfigurable() {
		return true;
	}

	/** Whether a provider of this type can serve the connection. */
	public com.solrevex.connection.util.ValidationResult validate(com.solrevex.connection.valueprovider.ValueProvider provider, com.solrevex.connection.ConnectionInformation connection) {
		return com.solrevex.connection.util.ValidationResult.success("validation.success");
	}
}
