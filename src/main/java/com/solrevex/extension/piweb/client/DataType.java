package com.solrevex.extension.piweb.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Enum comprising the PI server data types.
 */
public enum DataType {
    /**
     * Floating point numbers.
     */
    FLOAT,
    /**
     * Integer numbers.
     */
    INTEGER,
    /**
     * Digital values (with descriptions, e.g., 0 = Off, 1 = On).
     */
    DIGITAL,
    /**
     * Free-form text.
     */
    STRING,
    /**
     * Timestamps.
     */
    TIMESTAMP,
    /**
     * Blob data.
     */
    BLOB,
    /**
     * Unknown data type not supported by the extension.
     */
    UNKNOWN;

    private static final Map<String, DataType> MAP;

    static {
        // Keys must be lower case because of() lower-cases its input before the lookup. Labels not
        // listed here map to UNKNOWN.
        MAP = new HashMap<>(12); //Non-conclusive list of data type labels
        MAP.put("float", FLOAT);
        MAP.put("float16", FLOAT);
        MAP.put("float32", FLOAT);
        MAP.put("float64", FLOAT);
        MAP.put("integer", INTEGER);
        MAP.put("int16", INTEGER);
        MAP.put("int32", INTEGER);
        MAP.put("int64", INTEGER);
        MAP.put("digital" , DIGITAL);
        MAP.put("string", STRING);
        MAP.put("timestamp", TIMESTAMP);
        MAP.put("blob", BLOB);
    }

    @Override
    @SuppressWarnings("squid:S1206") //"Override this method 'toString'" does not apply here.
    public String toString() {
        // Gives "float", "integer" and so on, which of() maps back to the same constant. "unknown"
        // is not a key but still yields UNKNOWN.
        return super.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses a data type from the given string.
     * @param type The data type as a string (case-insensitive)
     * @return The Enum.
     */
    public static DataType of(final String type) {
        // null is treated like an unlisted label.
        if (type == null) {
            return UNKNOWN;
        }
        return MAP.getOrDefault(type.toLowerCase(Locale.ROOT), UNKNOWN);
    }
}
