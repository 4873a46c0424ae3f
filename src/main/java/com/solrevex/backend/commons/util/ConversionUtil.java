/*
 * Parses a string into a UUID and reports failures as service exceptions rather than the JDK's
 * IllegalArgumentException.
 */
package com.solrevex.backend.commons.util;

import com.solrevex.backend.commons.exception.ErrorKeys;
import com.solrevex.backend.commons.exception.IllegalArgumentServiceException;
import com.solrevex.backend.commons.exception.ServiceException;

import java.util.UUID;

/**
 * Utility class for type conversions.
 */
public enum ConversionUtil {
    /**
     * The lone semicolon declares an enum with no constants, so the type can't be instantiated.
     */
    ;

    public static UUID toUUID(final String string) throws ServiceException {

        // Null is rejected first, because UUID.fromString would otherwise throw
        // NullPointerException.
        Validation.notNull(string, ErrorKeys.GENERIC_MISSING_ARGUMENT, "No UUID given", "UUID");

        try {
            return UUID.fromString(string);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentServiceException(
                    ErrorKeys.GENERIC_NOT_A_UUID,
                    "Not a UUID '" + string + "'",
                    string);
        }
    }
}
