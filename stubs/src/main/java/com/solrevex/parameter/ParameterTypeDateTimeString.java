// Stand-in for the SolreVex Studio core: a date and time parameter kept as text in the form its formatter reads.
package com.solrevex.parameter;

import java.time.format.DateTimeFormatter;

public class ParameterTypeDateTimeString extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient DateTimeFormatter formatter;

	public ParameterTypeDateTimeString(String key, String description, boolean optional, boolean expert,
			DateTimeFormatter formatter) {
		super(key, description, optional, expert);
		this.formatter = formatter;
	}

	public DateTimeFormatter getFormatter() {
		return formatter;
	}
}
