// Stand-in for the SolreVex Studio core: the value types of attributes and their is-a hierarchy.
package com.solrevex.tools;

public class Ontology {

	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int STRING = 5;
	public static final int BINOMINAL = 6;
	public static final int POLYNOMINAL = 7;
	public static final int FILE_PATH = 8;
	public static final int DATE_TIME = 9;
	public static final int DATE = 10;
	public static final int TIME = 11;

	public static final String[] VALUE_TYPE_NAMES = { "attribute_value", "nominal", "numeric", "integer", "real", "text",
			"binominal", "polynominal", "file_path", "date_time", "date", "time" };

	private static final String[] DISPLAY_NAMES = { "Attribute Value", "Nominal", "Numeric", "Integer", "Real", "Text",
			"Binominal", "Polynominal", "File Path", "Date Time", "Date", "Time" };

	private static final int[] PARENTS = { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL, NOMINAL,
			NOMINAL, NOMINAL, ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME };

	public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology();

	private Ontology() {}

	/** True if sub is superType or one of its descendants. */
	public boolean isA(int sub, int superType) {
		if (superType < 0) {
			return false;
		}
		int type = sub;
		while (type >= 0 && type < PARENTS.length) {
			if (type == superType) {
				return true;
			}
			type = PARENTS[type];
		}
		return false;
	}

	public int getParent(int type) {
		return type >= 0 && type < PARENTS.length ? PARENTS[type] : -1;
	}

	public String mapIndex(int type) {
		return type >= 0 && type < VALUE_TYPE_NAMES.length ? VALUE_TYPE_NAMES[type] : null;
	}

	public String mapping(int type) {
		return mapIndex(type);
	}

	public String mapIndexToDisplayName(int type) {
		return type >= 0 && type < DISPLAY_NAMES.length ? DISPLAY_NAMES[type] : null;
	}

	/** The type index of a type name (or display name), or -1. */
	public int mapName(String name) {
		for (int i = 0; i < VALUE_TYPE_NAMES.length; i++) {
			if (VALUE_TYPE_NAMES[i].equals(name) || DISPLAY_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public String[] getNames() {
		return VALUE_TYPE_NAMES.clone();
	}
}
