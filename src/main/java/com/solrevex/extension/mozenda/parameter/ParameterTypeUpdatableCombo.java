/*
 * Defines a required string parameter that also carries a provider of suggested values, which
 * callers can fetch to offer choices.
 */
package com.solrevex.extension.mozenda.parameter;

import com.solrevex.parameter.ParameterTypeString;

public class ParameterTypeUpdatableCombo extends ParameterTypeString {

    private static final long serialVersionUID = 1L;
    /**
     * Marked transient, so a deserialized instance holds null here.
     */
    private transient UpdatableComboProvider suggestionProvider;

    public ParameterTypeUpdatableCombo(String key, String description,
            UpdatableComboProvider suggestionProvider) {
        super(key, description);
        setOptional(false);
        this.suggestionProvider = suggestionProvider;
    }

    public UpdatableComboProvider getSuggestionProvider() {
        return suggestionProvider;
    }

}
