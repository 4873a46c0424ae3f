/*
 * Wraps an error message from the Tableau API together with its numeric code. getMessage appends
 * the code and, for codes in a fixed known set, a localized detail text looked up by key.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.tools.I18N;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Exception carrying an error code reported by the Tableau API
 */
public class ApiException extends Exception {

	private final int code;
	private final Set<Integer> knownCodes = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList(300, 40200)));

	private static final String KEY_PREFIX = "tableau.error.";

	public ApiException(String msg, int code) {
		super(msg);
		this.code = code;
	}

	@Override
	public String getMessage() {
		String details = "";
		if (knownCodes.contains(code)) {
			// For code 300 the key is "tableau.error.300"; any other code leaves details empty, so
			// the result is just "msg (code)".
			details += ". " + I18N.getErrorMessage(String.format("%s%d", KEY_PREFIX, code));
		}
		return String.format("%s (%d)%s", super.getMessage(), code, details);
	}
}
