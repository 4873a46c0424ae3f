package com.solrevex.extension.insightshub.operator.parameter;

import java.util.Arrays;

/**
 * The constants of an enumeration as the values of a category parameter.
 */
public final class EnumParameter {

	private EnumParameter() {
	}

	public static String[] getValues(Class<? extends Enum<?>> type) {
		return Arrays.stream(type.getEnumConstants()).map(Enum::name).toArray(String[]::new);
	}
}
