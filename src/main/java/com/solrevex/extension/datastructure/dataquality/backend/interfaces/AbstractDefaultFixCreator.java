/*
 * Fixes that need no settings: configuring does nothing, and each request for the configuration
 * returns a new empty NonFixConfigurationDto.
 */
package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.NonFixConfigurationDto;

/** A fix that takes no configuration. */
public abstract class AbstractDefaultFixCreator extends AbstractFixCreator<NonFixConfigurationDto> {

	@Override
	public void configureFix(NonFixConfigurationDto configuration) {
	}

	@Override
	public NonFixConfigurationDto getConfigurationDto() {
		return new NonFixConfigurationDto();
	}

	@Override
	public void useDefaultConfiguration() {
	}
}
