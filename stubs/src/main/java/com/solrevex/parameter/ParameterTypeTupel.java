// Stand-in for the SolreVex Studio core: a parameter made of a fixed number of typed values.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeTupel extends ParameterType {

	private static final long serialVersionUID = 1L;

	/** Separates the values in the stored string. */
	public static final char SEPARATOR_CHAR = '\u001d';

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = types;
	}

	public ParameterType[] getParameterTypes() {
		return types;
	}

	@Override
	public Object getDefaultValue() {
		List<String> values = new ArrayList<>();
		boolean any = false;
		for (ParameterType type : types) {
			String value = type.getDefaultValueAsString();
			any |= value != null;
			values.add(value == null ? "" : value);
		}
		return any ? transformTupel2String(values.toArray(new String[0])) : null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		String[] values = transformString2Tupel((String) defaultValue);
		for (int i = 0; i < types.length && i < values.length; i++) {
			types[i].setDefaultValue(values[i]);
		}
	}

	public static String transformTupel2String(String... values) {
		return String.join(String.valueOf(SEPARATOR_CHAR), values);
	}

	public static String[] transformString2Tupel(String value) {
		if (value == null || value.isEmpty()) {
			return new String[0];
		}
		return value.split(String.valueOf(SEPARATOR_CHAR), -1);
	}
}
