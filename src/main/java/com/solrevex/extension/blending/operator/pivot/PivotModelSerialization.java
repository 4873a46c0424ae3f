/*
 * Jackson serializer and deserializer for a set of grouping values. A set is written as an object
 * holding a "class" field with the element class's simple name, then a "data" array of the
 * elements. Both directions accept only simple names found in the allow-list map and resolve them
 * back to a Class through it. Doubles are written as plain numbers and read back as a double[].
 * Other allowed types are written through Jackson's object writing and read back as a list of the
 * resolved class.
 */
package com.solrevex.extension.blending.operator.pivot;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holder for JsonSerializer and JsonDeserializer implementations.
 *
 */
enum PivotModelSerialization {
    /**
     * An enum with no constants cannot be instantiated, so only its nested classes are used.
     */
    ; // no instances

    /**
     * The serializer writes this key first, and the deserializer requires it as the first field.
     */
    private static final String CLASS_FIELD = "class";

    /**
     * The map is keyed by simple name, and Collectors.toMap throws IllegalStateException on
     * duplicate keys, so two element types sharing a simple name would fail class initialization.
     */
    private static final Map<String, Class<?>> ALLOWED_CLASSES = Stream.<Class<?>>of(Double.class,
            ColumnType.DATETIME.elementType(),
            ColumnType.TIME.elementType(),
            ColumnType.TEXT.elementType(),
            ColumnType.TEXTLIST.elementType(),
            ColumnType.TEXTSET.elementType(),
            ColumnType.REALARRAY.elementType())
            .collect(Collectors.toMap(Class::getSimpleName, v -> v));

    public static class ObjectSetJsonSerializer extends JsonSerializer<Set<Object>> {

        /**
         * Method that can be called to ask implementation to serialize
         * values of type this serializer handles.
         *
         * @param value
         *         Value to serialize; can <b>not</b> be null.
         * @param gen
         *         Generator used to output resulting Json content
         * @param serializers
         *         Provider that can be used to get serializers
         */
        @Override
        public void serialize(final Set<Object> value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {

            gen.writeStartObject();

            // The element class comes from the first non-null element in iteration order; the set
            // is expected to hold a single element class.
            Class<?> entryClass = findClass(value);

            gen.writeFieldName(CLASS_FIELD);

            // check for serializable class
            String className = entryClass.getSimpleName();
            // Only the simple name is checked, so any class whose simple name is a key passes.
            if (!ALLOWED_CLASSES.containsKey(className)) {
                throw new UnsupportedOperationException("Class " + className + " not supported for serialization");
            }
            gen.writeString(className);

            gen.writeArrayFieldStart("data");
            if (Double.class.equals(entryClass)) {
                // use writeNumber for Doubles
                for (Object object : value) {
                    gen.writeNumber((Double) object);
                }
            } else {
                // else try to let the object write itself
                for (Object object : value) {
                    // Non-double elements are handed to the generator's object writing.
                    gen.writeObject(object);
                }
            }
            gen.writeEndArray();

            gen.writeEndObject();
        }

        private Class<?> findClass(final Set<Object> objects) {
            for (Object object : objects) {
                if (object != null) {
                    return object.getClass();
                }
            }
            // For an empty set or one with only nulls this name is used, and it still goes through
            // the allow-list check; an empty set gives class "Instant" with an empty data array.
            return Instant.class; // default class if only null grouping elements
        }
    }

    public static class ObjectSetJsonDeserializer extends StdDeserializer<Set<Object>> {

        /**
         * Delegates with a null handled type.
         */
        private ObjectSetJsonDeserializer() {
            this(null);
        }

        protected ObjectSetJsonDeserializer(final Class<?> vc) {
            super(vc);
        }

        @Override
        public Set<Object> deserialize(final JsonParser jsonParser, final DeserializationContext ctxt) throws IOException {

            // The parser is expected to be at the object start; these calls advance to the first
            // field and its string value, matching the serializer's field order.
            String fieldName = jsonParser.nextFieldName();
            String value = jsonParser.nextTextValue();

            if (!CLASS_FIELD.equals(fieldName)) {
                throw new InvalidFormatException(jsonParser, "Missing class field", value, Set.class);
            }

            // check for deserializable class
            checkClass(value, jsonParser);

            // prepare parser for values
            jsonParser.nextFieldName();
            // After skipping the "data" field name, this moves onto the array start so readValue
            // consumes the whole array.
            jsonParser.nextValue();

            Set<Object> objects = new HashSet<>();
            // Equal values collapse in the HashSet; for example, data [1.0, 1.0, 2.0] yields {1.0,
            // 2.0}.
            if (Double.class.getSimpleName().equals(value)) {
                // doubles are read as a primitive array
                double[] doubles = ctxt.readValue(jsonParser, double[].class);
                for (double v : doubles) {
                    objects.add(v);
                }
            } else {
                // checkClass has already run, so the lookup here finds a class for the element
                // type.
                List<Object> list =
                        ctxt.readValue(jsonParser, ctxt.getTypeFactory().constructCollectionType(List.class, ALLOWED_CLASSES.get(value)));
                objects.addAll(list);
            }

            // read end array
            jsonParser.nextToken();

            // The result is a HashSet, so the array's element order is not preserved.
            return objects;
        }

        private void checkClass(final String className, final JsonParser parser) throws InvalidFormatException {
            if (!ALLOWED_CLASSES.containsKey(className)) {
                throw new InvalidFormatException(parser, "Invalid class description", className, Set.class);
            }
        }
    }
}
