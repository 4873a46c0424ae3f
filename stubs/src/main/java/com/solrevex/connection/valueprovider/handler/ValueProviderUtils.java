// Stand-in for the SolreVex Studio core: placeholders %{key} that refer to other connection values.
package com.solrevex.connection.valueprovider.handler;

public final class ValueProviderUtils {

	public static final String PLACEHOLDER_PREFIX = "%{";
	public static final String PLACEHOLDER_SUFFIX = "}";

	private ValueProviderUtils() {}

	public static String wrapIntoPlaceholder(String key) {
		return PLACEHOLDER_PREFIX + key + PLACEHOLDER_SUFFIX;
	}
}
