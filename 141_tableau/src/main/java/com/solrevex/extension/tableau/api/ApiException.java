/*
 * Holds the error text and numeric result code of a failing native Tableau call, and getMessage
 * joins them, adding localized detail for a small set of codes.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.tools.I18N;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ApiException extends Exception {
    private final int code;
    private final Set<Integer> knownCodes = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(300, 40200)));
    private final String keyPrefix = "tableau.error.";


    public ApiException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    @Override
    public String getMessage() {
        String details = "";
        // Only codes 300 and 40200 get detail, read from key tableau.error.<code>; code 300 yields
        // "msg (300). <text>", while code 5 yields just "msg (5)".
        if (knownCodes.contains(code)) {
            details = details + ". " + I18N.getErrorMessage(String.format("%s%d", keyPrefix, code), new Object[0]);
        }
        return String.format("%s (%d)%s", super.getMessage(), code, details);
    }
}
