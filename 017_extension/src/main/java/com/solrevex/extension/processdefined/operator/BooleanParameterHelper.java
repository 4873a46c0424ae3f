package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * This class prompts users for a boolean value that we will define as a macro to separate our process logic from
 * our macro parameters. As these macro parameters will then be used on other operators.
 */

public class BooleanParameterHelper extends SingleMacroDefinitionOperator {

    public BooleanParameterHelper(OperatorDescription description) {
        super(description);
    }

    /**
     * A fresh list is built on every call and no superclass parameter types are added, so these
     * two are the whole set.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        ParameterType macroName = new ParameterTypeString
                ("macro", "The macro name defined by the user.", false, false);

        // The third argument is the default, so the macro is true until the user changes it.
        ParameterType macroValue = new ParameterTypeBoolean("value",
                "The boolean macro value defined by the user.", true, false);

        types.add(macroName);
        types.add(macroValue);

        return types;
    }
}
