// Stand-in for the SolreVex Studio core: one stored value of a connection: name, value, encryption, injection, enabled.
package com.solrevex.connection.configuration;

import com.solrevex.connection.valueprovider.ValueProviderParameter;

public interface ConfigurationParameter extends ValueProviderParameter {

	@Override
	String getName();

	@Override
	String getValue();

	@Override
	boolean isEncrypted();

	@Override
	boolean isEnabled();

	/** The name of the value provider that injects this value, or null. */
	String getInjectorName();

	default boolean isInjected() {
		return getInjectorName() != null;
	}
}
