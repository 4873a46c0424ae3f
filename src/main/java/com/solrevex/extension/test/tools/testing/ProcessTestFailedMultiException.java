/*
 * Bundles the comparison failures of one process test, each keyed to the index of the output port
 * where it occurred, and joins their messages into one space-separated text.
 */
package com.solrevex.extension.test.tools.testing;

import java.util.Map;
import java.util.stream.Collectors;

public class ProcessTestFailedMultiException extends Exception {

	private static final long serialVersionUID = -1061050823549371098L;

	Map<Throwable, Integer> exceptions;

	public ProcessTestFailedMultiException(Map<Throwable, Integer> exceptions) {
		this.exceptions = exceptions;
	}

	public Map<Throwable, Integer> getExceptionMap() {
		return exceptions;
	}

	@Override
	public String getMessage() {
		// Message order follows the map's iteration order, so with a HashMap ports may appear in
		// any order, e.g. "Port 2: a Port 0: b".
		return exceptions.entrySet().stream().map(k -> "Port " + k.getValue() + ": " + k.getKey().getMessage())
				.collect(Collectors.joining(" "));
	}
}
