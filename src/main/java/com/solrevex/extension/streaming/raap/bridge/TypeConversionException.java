package com.solrevex.extension.streaming.raap.bridge;

/**
 * Exception thrown if a value type or data type cannot be converted
 *
 */
public class TypeConversionException extends Exception {

    /**
     * Checked, so callers of both converter methods must catch or declare it.
     */
    public TypeConversionException(String message) {
        super(message);
    }
}
