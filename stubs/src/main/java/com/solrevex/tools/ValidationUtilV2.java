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

	public static String requireNonEmptyString(String text, String name) {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException(name + " must not be null or empty");
		}
		return text;
	}

	public static <T> T requireNonNull(T object) {
		return Objects.requireNonNull(object);
	}

	public static <T extends java.util.List<?>> T requireNonEmptyList(T list, String name) {
		if (list == null || list.isEmpty()) {
			throw new IllegalArgumentException(name + " must not be null or empty");
		}
		return list;
	}
}
