/*
 * Converts decision tree edge ranges and tree values to and from JSON through Jackson, with a
 * shared table that maps each TreeValue.Type name to the Java class its payload is read as. A
 * range is written as an object holding a "type" name and then the "range" itself, and the range
 * deserializer reads those two fields back in that exact order. A tree value is read as score,
 * then type, then value, and the type name must be a key of the table before any payload is read.
 */
package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.solrevex.belt.column.ColumnType;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/**
 * An enum with no constants only holds the nested Jackson handlers and the shared table, so it can
 * never be instantiated.
 */
enum AdvancedDecisionTreeSerialization {
	;
	private static final String TYPE_FIELD = "type";

	public static class RangeJsonSerializer extends JsonSerializer<EdgeValueRange<?>> {

		@Override
		public void serialize(EdgeValueRange<?> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			// The class is taken from the bounds because the generic parameter is erased at
			// runtime; a range with neither bound falls back to Instant.
			Class<?> entryClass = findClass(value);

			gen.writeFieldName(TYPE_FIELD);
			// Reverse lookup in the table: the first type name whose class equals the bound class
			// is written, and a class absent from the table aborts serialization.
			Optional<String> type = ALLOWED_CLASSES.entrySet().stream()
					.filter(entry -> entryClass.equals(entry.getValue()))
					.map(Map.Entry::getKey)
					.findFirst();
			if (type.isEmpty()) {
				throw new UnsupportedOperationException("Class " + entryClass.getSimpleName() + " not supported for serialization");
			}
			gen.writeString(type.get());

			gen.writeFieldName("range");
			gen.writeObject(value);
			gen.writeEndObject();
		}

		private Class<?> findClass(EdgeValueRange<?> range) {
			Comparable<?> lowerBound = range.getLowerBound();
			if (lowerBound != null) {
				return lowerBound.getClass();
			}
			Comparable<?> upperBound = range.getUpperBound();
			if (upperBound != null) {
				return upperBound.getClass();
			}
			return Instant.class;
		}

	}

	public static class RangeJsonDeserializer extends StdDeserializer<EdgeValueRange<?>> {

		private RangeJsonDeserializer() {
			this(null);
		}

		protected RangeJsonDeserializer(Class<?> vc) {
			super(vc);
		}

		@Override
		public EdgeValueRange<?> deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
			// Assumes the parser sits at the wrapper's opening brace, and the first field must be
			// "type"; for example, {"type":"STRING","range":{...}} yields an EdgeValueRange of
			// String.
			String fieldName = jsonParser.nextFieldName();
			String value = jsonParser.nextTextValue();
			if (!TYPE_FIELD.equals(fieldName)) {
				throw new InvalidFormatException(jsonParser, "Missing type field", value, EdgeValueRange.class);
			}
			checkClass(value, jsonParser);
			// The second field name is skipped without a check, and nextValue moves onto the
			// nested range so readValue can bind it with the class chosen by the type name.
			jsonParser.nextFieldName();
			jsonParser.nextValue();
			EdgeValueRange<?> range = ctxt.readValue(jsonParser, ctxt.getTypeFactory().constructParametricType(EdgeValueRange.class, ALLOWED_CLASSES.get(value)));
			// Steps past the wrapper's closing brace so the caller's parser resumes after this
			// whole object.
			jsonParser.nextToken();
			return range;
		}

		private void checkClass(String type, JsonParser parser) throws InvalidFormatException {
			if (!ALLOWED_CLASSES.containsKey(type)) {
				throw new InvalidFormatException(parser, "Invalid type description", type, EdgeValueRange.class);
			}
		}

	}

	public static class ValueJsonDeserializer extends StdDeserializer<TreeValue> {

		private ValueJsonDeserializer() {
			this(null);
		}

		protected ValueJsonDeserializer(Class<?> vc) {
			super(vc);
		}

		@Override
		public TreeValue deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
			// The score must come first: its field name is skipped and it is read as a double; for
			// example, {"score":0.5,"type":"STRING","value":"a"} gives score 0.5, type STRING and
			// value "a".
			jsonParser.nextFieldName();
			jsonParser.nextValue();
			double score = ctxt.readValue(jsonParser, double.class);
			String fieldName = jsonParser.nextFieldName();
			String type = jsonParser.nextTextValue();
			if (!TYPE_FIELD.equals(fieldName)) {
				throw new InvalidFormatException(jsonParser, "Missing type field", type, EdgeValueRange.class);
			}
			checkClass(type, jsonParser);
			jsonParser.nextFieldName();
			jsonParser.nextValue();
			Object value = ctxt.readValue(jsonParser, ALLOWED_CLASSES.get(type));
			jsonParser.nextToken();
			// valueOf cannot fail here, because checkClass only lets through keys of the table,
			// and every key is a Type name.
			return new TreeValue(score, TreeValue.Type.valueOf(type), value);
		}

		private void checkClass(String type, JsonParser parser) throws InvalidFormatException {
			if (!ALLOWED_CLASSES.containsKey(type)) {
				throw new InvalidFormatException(parser, "Invalid type description", type, TreeValue.class);
			}
		}

	}

	/**
	 * REAL and INTEGER payloads are both read as Double, and STRING, MISSING and OTHER payloads as
	 * String.
	 */
	private static final Map<String, Class<?>> ALLOWED_CLASSES = Map.of(
			TreeValue.Type.REAL.name(), Double.class,
			TreeValue.Type.INTEGER.name(), Double.class,
			TreeValue.Type.TIME.name(), ColumnType.TIME.elementType(),
			TreeValue.Type.DATETIME.name(), ColumnType.DATETIME.elementType(),
			TreeValue.Type.STRING.name(), String.class,
			TreeValue.Type.MISSING.name(), String.class,
			TreeValue.Type.OTHER.name(), String.class
	);
}
