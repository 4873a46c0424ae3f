package com.solrevex.extension.piweb.operator;

import com.solrevex.parameter.ParameterTypeString;

/**
 * Special type to be able to handle the time strings only in the operators that use them.
 */
public class ParameterTypeTimeString extends ParameterTypeString {

	/**
	 * Constructs this type with the given value.
	 *
	 * @param key
	 * 		The machine-friendly key for this parameter
	 * @param description
	 * 		A human-readable description
	 * @param optional
	 * 		True if this parameter is optional. Mandatory parameters must be set.
	 * @param expert
	 * 		True if this parameter should be hidden from normal users.
	 */
	public ParameterTypeTimeString(String key, String description, boolean optional, boolean expert) {
		// A type of its own, so operators can tell time strings apart from plain strings by their
		// class.
		super(key, description, optional, expert);
	}
}
