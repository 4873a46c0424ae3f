package com.solrevex.extension.indatabase.gui;

import com.solrevex.parameter.ParameterTypeString;

/**
 * The name of a predefined (legacy) connection: a database connection entry or a Google BigQuery connection. Its
 * editor is the {@link DbConnectionValueCellEditor}.
 */
public class ParameterTypeDbConnection extends ParameterTypeString {

	private static final long serialVersionUID = -2017419356617358187L;

	public ParameterTypeDbConnection(String key, String description) {
		super(key, description, false);
	}
}
