// Stand-in for the SolreVex Studio core: a list of key/value pairs, each typed.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeList extends ParameterType {

	private static final long serialVersionUID = 1L;

	/** Separates the entries, and key from value, in the stored string. */
	public static final char RECORD_SEPARATOR = '\u001e';
	public static final char UNIT_SEPARATOR = '\u001f';

	private final ParameterType keyType;
	private final ParameterType valueType;
	private List<String[]> defaultList = new ArrayList<>();

	/** A list read from its XML description: key and description attributes, text keys and values. */
	public ParameterTypeList(org.w3c.dom.Element element) throws com.solrevex.tools.XMLException {
		this(element.getAttribute("key"), element.getAttribute("description"),
				new ParameterTypeString("key", "The key."), new ParameterTypeString("value", "The value."));
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		this(key, description, keyType, valueType, false);
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType,
			boolean expert) {
		super(key, description);
		this.keyType = keyType;
		this.valueType = valueType;
		setExpert(expert);
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType,
			List<String[]> defaultList) {
		this(key, description, keyType, valueType, false);
		this.defaultList = defaultList;
	}

	public ParameterType getKeyType() {
		return keyType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setDefaultValue(Object defaultValue) {
		this.defaultList = (List<String[]>) defaultValue;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String toString(Object value) {
		return transformList2String((List<String[]>) value);
	}

	public static String transformList2String(List<String[]> list) {
		StringBuilder b = new StringBuilder();
		for (String[] pair : list) {
			if (b.length() > 0) {
				b.append(RECORD_SEPARATOR);
			}
			b.append(pair[0]).append(UNIT_SEPARATOR).append(pair.length > 1 ? pair[1] : "");
		}
		return b.toString();
	}

	public static List<String[]> transformString2List(String listString) {
		List<String[]> result = new ArrayList<>();
		if (listString == null || listString.isEmpty()) {
			return result;
		}
		// the studio's visible separators (U+241E between records, U+241D within one) are read too
		for (String record : listString.split("[" + RECORD_SEPARATOR + "\u241E]", -1)) {
			int cut = record.indexOf(UNIT_SEPARATOR) >= 0 ? record.indexOf(UNIT_SEPARATOR) : record.indexOf('\u241D');
			result.add(cut < 0 ? new String[] { record, "" }
					: new String[] { record.substring(0, cut), record.substring(cut + 1) });
		}
		return result;
	}
}
