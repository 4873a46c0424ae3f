// Stand-in for the SolreVex Studio core: a parameter of a value provider.
package com.solrevex.connection.valueprovider;

public interface ValueProviderParameter {

	String getName();

	String getValue();

	boolean isEncrypted();

	boolean isEnabled();

	void setValue(String value);

	void setEnabled(boolean enabled);
}
