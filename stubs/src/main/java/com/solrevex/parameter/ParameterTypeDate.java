// Stand-in for the SolreVex Studio core: a date parameter, kept as text in the form yyyy-MM-dd HH:mm:ss.
package com.solrevex.parameter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.solrevex.operator.Operator;

public class ParameterTypeDate extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public ParameterTypeDate(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}

	/** The operator's date parameter; an unset or unreadable value gives an UndefinedParameterError. */
	public static Date getParameterAsDate(String key, Operator operator) throws UndefinedParameterError {
		String value = operator.getParameterAsString(key);
		if (value == null || value.trim().isEmpty()) {
			throw new UndefinedParameterError(key, operator);
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(value.trim());
		} catch (ParseException e) {
			throw new UndefinedParameterError(key, "Expected a date (" + DATE_FORMAT + ") but found '" + value + "'.");
		}
	}
}
