package com.solrevex.extension.iot.studio.operator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

/**
 * A thing as the API returns it: its uid and the types of its properties. Things with the same
 * property names and types have equal property maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Thing {

    @JsonProperty("uid")
    private String uid;
    @JsonProperty("properties")
    private Map<String, Property> properties;

    public String uid() {
        return uid;
    }

    public Map<String, Property> properties() {
        return properties;
    }

    /**
     * A property's declared type: "string", "number", "integer" and others.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Property {

        @JsonProperty("type")
        private String type;

        public String type() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Property && Objects.equals(type, ((Property) o).type);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(type);
        }
    }
}
