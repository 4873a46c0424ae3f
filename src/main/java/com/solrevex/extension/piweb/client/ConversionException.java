package com.solrevex.extension.piweb.client;

import java.io.IOException;

/**
 * Thrown when an exception occurs during the conversion of downloaded JSON files
 * to data tables and rows.
 */
public class ConversionException extends IOException {
    /**
     * Creates a new ConversionException.
     * @param message The reason why the exception occured.
     */
    public ConversionException(final String message) {
        // Extends IOException so parser methods need to declare only IOException.
        super(message);
    }
}
