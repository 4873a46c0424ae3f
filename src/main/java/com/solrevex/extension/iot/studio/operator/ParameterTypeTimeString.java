/*
 * A string parameter type that also carries the date-time formatter its values should be parsed
 * with.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.parameter.ParameterTypeString;

import java.time.format.DateTimeFormatter;

/**
 * A {@link ParameterTypeString} with an added {@link DateTimeFormatter}
 */
public class ParameterTypeTimeString extends ParameterTypeString {
    /**
     * Set once at construction and returned unchanged; callers can parse the parameter's text with
     * it.
     */
    private final DateTimeFormatter formatter;

    public ParameterTypeTimeString(String key, String description, boolean optional, boolean expert,
                                   DateTimeFormatter formatter) {
        super(key, description, optional, expert);
        this.formatter = formatter;
    }

    public DateTimeFormatter getFormatter() {
        return formatter;
    }
}
