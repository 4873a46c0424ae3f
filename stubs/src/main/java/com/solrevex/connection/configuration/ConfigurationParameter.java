// Stand-in for the SolreVex Studio core: one stored value of a connection: name, value, encryption, injection, enabled.
package com.solrevex.connection.configuration;

public interface ConfigurationParameter {

	String getName();

	String getValue();

	boolean isEncrypted();

	boolean isEnabled();

	/** The name of the value provider that injects this value, or null. */
	String getInjectorName();

	default boolean isInjected() {
		return getInjectorName() != null;
	}
}
