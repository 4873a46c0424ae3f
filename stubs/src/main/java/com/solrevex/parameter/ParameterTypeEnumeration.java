// Stand-in for the SolreVex Studio core: a list of values of one type.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeEnumeration extends ParameterType {

	private static final long serialVersionUID = 1L;

	/** Separates the entries in the stored string. */
	public static final char SEPARATOR_CHAR = '\u001e';

	private final ParameterType valueType;
	private String[] defaultValues;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		this(key, description, valueType, false);
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, boolean expert) {
		super(key, description);
		this.valueType = valueType;
		setExpert(expert);
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, String[] defaultValues) {
		this(key, description, valueType, false);
		this.defaultValues = defaultValues;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValues == null ? null : transformEnumeration2String(List.of(defaultValues));
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValues = (String[]) defaultValue;
	}

	public static String transformEnumeration2String(List<String> list) {
		return String.join(String.valueOf(SEPARATOR_CHAR), list);
	}

	public static String[] transformString2Enumeration(String parameterValue) {
		return transformString2List(parameterValue).toArray(new String[0]);
	}

	public static List<String> transformString2List(String parameterValue) {
		List<String> result = new ArrayList<>();
		if (parameterValue == null || parameterValue.isEmpty()) {
			return result;
		}
		for (String entry : parameterValue.split(String.valueOf(SEPARATOR_CHAR), -1)) {
			result.add(entry);
		}
		return result;
	}
}
