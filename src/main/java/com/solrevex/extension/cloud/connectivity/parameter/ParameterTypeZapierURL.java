package com.solrevex.extension.cloud.connectivity.parameter;

import com.solrevex.parameter.ParameterTypeString;

/**
 * The address of a Zapier web hook ("catch hook") that a Zap is triggered by.
 */
public class ParameterTypeZapierURL extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeZapierURL(String key, String description) {
		super(key, description, false);
	}
}
