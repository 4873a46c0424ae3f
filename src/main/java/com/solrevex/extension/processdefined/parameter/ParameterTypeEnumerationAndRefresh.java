package com.solrevex.extension.processdefined.parameter;

import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;

/**
 * Enumeration parameter type whose values are edited with a refreshing cell editor, so the GUI updates on the fly.
 */
public class ParameterTypeEnumerationAndRefresh extends ParameterTypeEnumeration {

    /**
     * Creates a new instance of ParameterTypeEnumerationAndRefresh.
     *
     * @param key           the parameter key
     * @param description   the parameter description
     * @param parameterType the type of the enumeration entries
     */
    public ParameterTypeEnumerationAndRefresh(String key, String description, ParameterType parameterType) {
        // No behaviour is added; the separate type exists so EnumerationAndRefreshValueCellEditor,
        // which accepts only this type, can be paired with it.
        super(key, description, parameterType);
    }

}
