/*
 * Defines the enums of a data schema's vocabulary, and each constant carries a display text that
 * toString returns. Five of the enums mark that text with @JsonValue and offer a static
 * get(String) that maps the text back by exact comparison. When no constant matches, get(String)
 * throws and lists the allowed texts. ValidationResult and ValidationType have the text only, with
 * no JSON annotation and no lookup. DataType can also be derived from a platform value type
 * number.
 */
package com.solrevex.extension.datastructure.data_requirement;

import com.fasterxml.jackson.annotation.JsonValue;
import com.solrevex.tools.Ontology;

import java.util.Arrays;

/**
 * The vocabulary of a data schema: data types, policies and validation outcomes. Each constant is shown and read
 * by its display text.
 */
public final class SchemaOntology {

	private SchemaOntology() {
	}

	/**
	 * Linear search over the constants that compares each toString with the text, so matching is
	 * exact and case-sensitive. For DataType, "integer" gives INTEGER, while "Integer" and null
	 * both throw.
	 */
	private static <E extends Enum<E>> E byText(E[] values, String text, String kind) {
		for (E value : values) {
			if (value.toString().equals(text)) {
				return value;
			}
		}
		throw new IllegalArgumentException("Provided text (" + text + ") does not match with a " + kind
				+ ". Allowed texts are: " + Arrays.toString(values));
	}

	/**
	 * The lower-case texts are what JSON holds and what DataType.get(String) accepts.
	 */
	public enum DataType {
		INTEGER("integer"), REAL("real"), NOMINAL("nominal"), DATE_TIME("date_time");

		private final String text;

		DataType(String text) {
			this.text = text;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}

		public static DataType get(String text) {
			return byText(values(), text, "DataType");
		}

		/** The schema type of a value type of {@link Ontology}. */
		public static DataType get(int valueType) {
			// The checks run in this order and the first match wins, so a value type that falls
			// under several of these families gets the earliest one.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
				return DATE_TIME;
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.INTEGER)) {
				return INTEGER;
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
				return REAL;
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
				return NOMINAL;
			}
			// A value type that passes none of the four checks has no schema type and is rejected.
			throw new IllegalArgumentException("No data type for value type " + valueType);
		}
	}

	public enum MissingsPolicy {
		ACCEPT("accept"), REPLACE("replace"), FAIL("fail");

		private final String text;

		MissingsPolicy(String text) {
			this.text = text;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}

		public static MissingsPolicy get(String text) {
			return byText(values(), text, "MissingsPolicy");
		}
	}

	public enum ReplaceMethod {
		/**
		 * Each constant has a display text and a separate operator parameter value. For the series
		 * methods the two differ: SERIES_NEXT shows "series next value" but selects "next value".
		 */
		AVERAGE("average", "average"), ZERO("zero", "zero"), VALUE("value", "value"), MAXIMUM("maximum", "maximum"),
		MINIMUM("minimum", "minimum"),
		SERIES_LINEAR_INTERPOLATION("series linear interpolation", "linear interpolation"),
		SERIES_NEXT("series next value", "next value"), SERIES_PREVIOUS("series previous value", "previous value");

		private final String text;
		private final String parameterValue;

		ReplaceMethod(String text, String parameterValue) {
			this.text = text;
			this.parameterValue = parameterValue;
		}

		/** The value of the replacing operator's parameter that selects this method. */
		public String getParameterValue() {
			return parameterValue;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}

		public static ReplaceMethod get(String text) {
			return byText(values(), text, "ReplaceMethod");
		}
	}

	public enum RepresentationType {
		DEFAULT("default"), TEXT("text"), CATEGORICAL("categorical"), IDENTIFIER("identifier");

		private final String text;

		RepresentationType(String text) {
			this.text = text;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}

		public static RepresentationType get(String text) {
			return byText(values(), text, "RepresentationType");
		}
	}

	public enum StatisticsAcceptancePolicy {
		STRICT("strict"), SUBSET("subset"), THRESHOLD("threshold");

		private final String text;

		StatisticsAcceptancePolicy(String text) {
			this.text = text;
		}

		@Override
		@JsonValue
		public String toString() {
			return text;
		}

		public static StatisticsAcceptancePolicy get(String text) {
			return byText(values(), text, "StatisticsAcceptancePolicy");
		}
	}

	public enum ValidationResult {
		VALID("valid"), WARNING("warning"), FAIL("fail");

		private final String text;

		ValidationResult(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * The texts mark which checks concern a single attribute and which concern the whole data set.
	 */
	public enum ValidationType {
		ATT_GENERAL("attribute general"), ATT_DATA_TYPE("attribute data type"), ATT_ROLE("attribute role"),
		ATT_MISSINGS("attribute missings"), ATT_STATISTICS("attribute statistics"), ATT_OPTIONAL("attribute optional"),
		DATA_SET_MINIMUM_NUMBER_EXAMPLES("data set minimum number of examples"), DATA_SET_GENERAL("data set general");

		private final String text;

		ValidationType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
