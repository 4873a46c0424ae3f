package com.solrevex.extension.image_processing.operators.util;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A utility class to parse OpenCV errors and return corresponding UserErrors.
 * An OpenCV error contains filename and line number so we can very easily determine
 * what went wrong. The resulting UserError contains an i18n string that will be
 * mapped to the appropriate string in the i18n keys.
 */
public class OpenCVErrorParser {
    /**
     * Matches on the source file and line tag inside the OpenCV message. Any message without these
     * exact tags maps to the generic unknown-error key. A null message throws a
     * NullPointerException.
     */
    public static UserError parseError(String errorMessage, Operator executingOperator) {
        if (errorMessage.contains("thresh.cpp:1555")) {
            return new UserError(executingOperator, "image_processing.requires_greyscale", errorMessage);
        }

        if (errorMessage.contains("loadsave.cpp:730")) {
            return new UserError(executingOperator, "image_processing.unsupported_file_format", errorMessage);
        }

        return new UserError(executingOperator, "image_processing.unknown_opencv_error", errorMessage);
    }
}
