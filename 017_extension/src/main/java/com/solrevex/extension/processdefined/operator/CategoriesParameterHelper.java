package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.processdefined.parameter.ParameterTypeHelperStringCategory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * This class prompts users for a String enumeration value that we will define as a macro to separate our process logic from
 * our macro parameters. As these macro parameters will then be used on other operators.
 */
public class CategoriesParameterHelper extends SingleMacroDefinitionOperator {

    private static final String PARAMETER_POSSIBLE_CATEGORIES = "possible_values";


    public CategoriesParameterHelper(OperatorDescription description) {
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // Uses the refreshing enumeration type so that editing the list rebuilds the panel and the
        // value dropdown shows the new entries.
        ParameterType possibleValues = new ParameterTypeEnumerationAndRefresh(PARAMETER_POSSIBLE_CATEGORIES,
                "The possible values allowed for the macro", new ParameterTypeString("value",
                "one possible value"));
        types.add(possibleValues);

        ParameterType macroName = new ParameterTypeString
                ("macro", "The macro name defined by the user.", false, false);
        types.add(macroName);

        // The options are not fixed here; they are fetched through getDropdownValues each time the
        // values are requested.
        ParameterType macroValue = new ParameterTypeHelperStringCategory("value",
                "The boolean macro value defined by the user.", this::getDropdownValues);
        types.add(macroValue);
        return types;
    }

    /**
     * Returns an empty array when possible_values is undefined, so the dropdown is empty instead
     * of failing.
     */
    private String [] getDropdownValues()  {
        try {
            return ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_POSSIBLE_CATEGORIES));

        } catch (UndefinedParameterError e) {
            // If the possible values are not set, offer no categories
            return new String[0];
        }
    }
}
