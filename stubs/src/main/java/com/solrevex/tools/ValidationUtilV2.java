// Stand-in for the SolreVex Studio core: argument checks.
package com.solrevex.tools;
import java.util.Objects;

public final class ValidationUtilV2 {

	private ValidationUtilV2() {}

	public static <T> T requireNonNull(T object, String name) {
		if (object == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return object;
	}

	public static <T> T requireNonNull(T object) {
		return Objects.requireNonNull(object);
	}

	/** The text, where it is neither null nor blank. */
	public static String requireNonEmptyString(String text, String name) {
		if (text == null || text.isBlank()) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
		return text;
	}
}
