/*
 * Gives SOQL queries their own parameter type, edited as plain text. It adds nothing to
 * ParameterTypeText beyond fixing TextType.PLAIN and the false flag.
 */
package com.solrevex.extension.cloud.connectivity.parameter;

import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

/**
 * A SalesForce query (SOQL) as text.
 */
public class ParameterTypeSalesForceQuery extends ParameterTypeText {

	private static final long serialVersionUID = 1L;

	public ParameterTypeSalesForceQuery(String key, String description) {
		super(key, description, TextType.PLAIN, false);
	}
}
