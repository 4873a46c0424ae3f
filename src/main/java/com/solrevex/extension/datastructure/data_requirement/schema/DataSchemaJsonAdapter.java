/*
 * Turns a DataSchema into a flat, JSON-ready copy: the constructor reads the schema's name,
 * description and minimum number of examples, wraps each attribute in an
 * AttributePropertiesJsonAdapter, and stores a JsonAdapterType tag beside them. Every field is
 * final and set once, and toString writes the whole object through Gson.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSchemaJsonAdapter implements Serializable {

    private final String name;
    private final String description;
    private final Integer minimumNumberOfExamples;
    private final JsonAdapterType type;
    private final List<AttributePropertiesJsonAdapter> attributes;

    public enum JsonAdapterType {
        /**
         * The serialized name equals the text passed to the constructor, so Gson output and the
         * get lookup use the same hyphenated spelling; change both together.
         */
        @SerializedName(value = "user-data")
        USER_DATA("user-data"),
        @SerializedName(value = "use-case-schema")
        USE_CASE_SCHEMA("use-case-schema");

        private final String text;

        JsonAdapterType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Linear, case-sensitive match on text; a null or unknown text matches nothing and throws,
         * listing the allowed texts, e.g. [user-data, use-case-schema].
         */
        public static JsonAdapterType get(String text) {
            for (JsonAdapterType method : JsonAdapterType.values()) {
                if (method.text.equals(text)) {
                    return method;
                }
            }
            throw new IllegalArgumentException("Provided text (" + text + ") does not match " +
                    "with a JsonAdapterType. Allowed texts are: " + Arrays.toString(JsonAdapterType.values()));
        }
    }

    // for deserialization only
    private DataSchemaJsonAdapter() {
        // The fields stay null until a deserializer fills them; the assignments are needed because
        // the fields are final.
        this.name = null;
        this.description = null;
        this.minimumNumberOfExamples = null;
        this.type = null;
        this.attributes = null;
    }

    public DataSchemaJsonAdapter(DataSchema dataSchema, JsonAdapterType type) {
        name = dataSchema.getName();
        description = dataSchema.getDescription();
        minimumNumberOfExamples = dataSchema.getMinimumNumberOfExamples();
        // A new list in the schema's attribute order, so later additions to or removals from the
        // schema's own list do not change this adapter.
        attributes = new ArrayList<>();
        for (AttributeProperties attProp : dataSchema.getAttributes()) {
            attributes.add(new AttributePropertiesJsonAdapter(attProp));
        }
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getMinimumNumberOfExamples() {
        return minimumNumberOfExamples;
    }

    public JsonAdapterType getType() {
        return type;
    }

    public List<AttributePropertiesJsonAdapter> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        // A fresh builder is made on each call; the Double serializer is registered because Gson
        // by default refuses NaN and infinite values, so 2.5 is written as 2.5 while NaN becomes
        // null.
        GsonBuilder builder = new GsonBuilder();
        // non-finite doubles are written as JSON null
        JsonSerializer<Double> toWrite = (Double src, Type typeOfSrc, JsonSerializationContext context) -> {
            if(Double.isFinite(src)) {
                return new JsonPrimitive(src);
            }
            return (JsonElement) JsonNull.INSTANCE;
        };
        builder.registerTypeAdapter((new TypeToken<Double>(){}).getType(), toWrite);
        return builder.create().toJson(this);
    }
}
