/*
 * Defines a macro whose value is an attribute subset chosen through a parameter, with the chosen
 * names joined by a separator the user picks. The subset parameter stores its names joined by
 * NEW_SEPARATOR, and both the macro_value readout and doWork rewrite that string with the selected
 * separator. The subset chooser takes its candidate names from the metadata at input port 0, or
 * from the values_to_choose_from list when use_fixed_values is set. createCustomParameter applies
 * the same choice to build a parameter type for callers.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.extension.processdefined.parameter.ParameterTypeFromEnumerationSubset;
import com.solrevex.extension.processdefined.parameter.ParameterTypeResolverAttributeSubset;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.operator.ValueString;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

public class AttributeSubsetParameterHelper extends SingleMacroDefinitionOperator {
    public static final String PARAMETER_SEPARATOR_CHARACTER = "separator_character";
    /**
     * Separator the stored value string uses; when it is also the selected separator, the string
     * passes through unchanged.
     */
    public static final String NEW_SEPARATOR = "␞";
    /**
     * Second separator choice, swapped in for every NEW_SEPARATOR occurrence when selected.
     */
    public static final String OLD_SEPARATOR = "|";
    public static final String PARAMETER_USE_FIXED_VALUES = "use_fixed_values";
    public static final String PARAMETERS_VALUES_TO_CHOOSE_FROM = "values_to_choose_from";

    public AttributeSubsetParameterHelper(OperatorDescription description) {
        super(description);
        // Exposes the converted macro text as a readable value; returns null while any parameter
        // it reads is undefined.
        addValue(new ValueString("macro_value", "The value of the macro.") {
            @Override
            public String getStringValue() {
                try {
                    String selectedChar = getParameterAsString(PARAMETER_SEPARATOR_CHARACTER);
                    if (!NEW_SEPARATOR.equals(selectedChar)) {
                        String withNewSeparator = getParameterAsString("value");
                        // For example, a stored "a␞b" with separator "|" becomes "a|b".
                        return withNewSeparator.replace(NEW_SEPARATOR, selectedChar);
                    } else {
                        return getParameterAsString("value");
                    }
                } catch (UndefinedParameterError e) {
                    return null;
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        // The superclass work runs first. The macro below is added only after it, and only when a
        // separator other than NEW_SEPARATOR is chosen, under the name held by the macro
        // parameter.
        super.doWork();
        String selectedChar = getParameterAsString(PARAMETER_SEPARATOR_CHARACTER);
        if (!NEW_SEPARATOR.equals(selectedChar)) {
            String withNewSeparator = getParameterAsString("value");
            String desiredValue = withNewSeparator.replace(NEW_SEPARATOR, selectedChar);
            getProcess().getMacroHandler().addMacro(getParameterAsString("macro"), desiredValue);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList();
        types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
        // Candidate names for the subset dialog come from this provider, which rereads the
        // parameters on every getMetaData call, so toggling use_fixed_values changes the source.
        types.add(new ParameterTypeResolverAttributeSubset("value", "The attribute subset macro value defined by the user.", new MetaDataProvider() {
            public MetaData getMetaData() {
                if (getParameterAsBoolean(PARAMETER_USE_FIXED_VALUES)) {
                    String parameterValue;
                    try {
                        parameterValue = getParameterAsString(PARAMETERS_VALUES_TO_CHOOSE_FROM);
                    } catch (UndefinedParameterError e) {
                        // An undefined list falls back to an empty string instead of passing the
                        // error on.
                        parameterValue = "";
                    }
                    return ParameterTypeFromEnumerationSubset.enumerationToMetadata(parameterValue);
                } else {
                    // Without fixed values, the metadata at the first input port is used as is.
                    return AttributeSubsetParameterHelper.this.getInputPorts().getPortByIndex(0).getMetaData();
                }
            }

            // Listeners are accepted here but are never stored or notified.
            @Override
            public void addMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {

            }

            @Override
            public void removeMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {

            }
        }, true));
        // Only the two separators are offered, with NEW_SEPARATOR as the default.
        types.add(new ParameterTypeStringCategory(PARAMETER_SEPARATOR_CHARACTER, "The character to separate the values", new String[]{NEW_SEPARATOR, OLD_SEPARATOR}, NEW_SEPARATOR, true));

        types.add(new ParameterTypeBoolean(PARAMETER_USE_FIXED_VALUES,
                "Whether to use fixed values to choose from in the custom operator", false, true));
        ParameterType parameterType = new ParameterTypeEnumeration(PARAMETERS_VALUES_TO_CHOOSE_FROM,
                "The values to display on the left side of the Select Attributes dialog",
                new ParameterTypeString("value", "one possible value"));
        // Ties the fixed-values list to use_fixed_values being true, so the list only applies when
        // that flag is set.
        parameterType.registerDependencyCondition(new BooleanParameterCondition(AttributeSubsetParameterHelper.this, PARAMETER_USE_FIXED_VALUES, true, true));
        types.add(parameterType);
        return types;
    }

    /**
     * Returns a fixed-values subset type carrying originalType's key and description when
     * use_fixed_values is set, and otherwise returns defaultParameter unchanged. An undefined list
     * is passed on as an empty string.
     */
    public ParameterType createCustomParameter(ParameterType originalType, ParameterTypeAttributeSubset defaultParameter) {
        if (getParameterAsBoolean(PARAMETER_USE_FIXED_VALUES)) {
            String enumValue;
            try {
                enumValue = getParameterAsString(PARAMETERS_VALUES_TO_CHOOSE_FROM);
            } catch (UndefinedParameterError e) {
                enumValue = "";
            }
            return new ParameterTypeFromEnumerationSubset(originalType.getKey(), originalType.getDescription(), enumValue);
        } else {
            return defaultParameter;
        }
    }
}
