// Stand-in for the SolreVex Studio core: a connection value that a value provider declares, with editable and required flags.
package com.solrevex.connection.configuration;

import com.solrevex.connection.valueprovider.ValueProviderParameter;

public interface UXFineGrainedConfigurationParameter extends ConfigurationParameter, ValueProviderParameter {

	@Override
	String getName();

	@Override
	String getValue();

	@Override
	boolean isEncrypted();

	@Override
	boolean isEnabled();

	boolean isEditable();

	boolean isRequired();
}
