/*
 * Adds one allowed suffix to the repository location parameter type, normalised once in the
 * constructor and then only read.
 */
package com.solrevex.extension.animated_plots.parameter;

import com.solrevex.parameter.ParameterTypeRepositoryLocation;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * ParameterTypeRepositoryLocationWithSuffix lets us add an allowed filesuffix
 * for repo browser
 */
public class ParameterTypeRepositoryLocationWithSuffix extends ParameterTypeRepositoryLocation {

    private String allowedSuffix;

    public ParameterTypeRepositoryLocationWithSuffix(String key, String description, boolean optional,
                                                     String allowedSuffix) {
        super(key, description, optional);
        setAllowedSuffix(allowedSuffix);
    }

    public String getAllowedSuffix() {
        return allowedSuffix;
    }

    private void setAllowedSuffix(String allowedSuffix) {
        // Null, empty or whitespace-only input is stored as null, meaning no suffix is set.
        if (StringUtils.trimToNull(allowedSuffix) == null) {
            this.allowedSuffix = null;
        } else {
            String myAllowedSuffix = allowedSuffix.trim();
            // A missing leading dot is added, so "png" and ".png" end up equal.
            if (!myAllowedSuffix.startsWith(".")) {
                myAllowedSuffix = "." + myAllowedSuffix;
            }
            // The English locale keeps lower-casing independent of the default locale, so " PNG "
            // becomes ".png".
            this.allowedSuffix = myAllowedSuffix.toLowerCase(Locale.ENGLISH);
        }
    }

}
