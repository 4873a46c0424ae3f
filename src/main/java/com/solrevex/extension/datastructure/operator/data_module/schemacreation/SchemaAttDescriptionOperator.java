/*
 * Writes free-text attribute descriptions into the schema builder. The base operator builds a map
 * from attribute name to text out of the default value and either the parameter list or the
 * reference set, and setValueMap passes each entry to the builder's dataSetDescription.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import java.util.Map;

/**
 * Operator that sets the description property of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttDescriptionOperator extends AbstractSchemaBuilderOperator<String> {

    public SchemaAttDescriptionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected String stringToType(String value) {
        // The text is passed on unchanged, so the base operator drops only a null string; an empty
        // description is still added.
        return value;
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, String> valueMap) {
        // Defaults come first in the map and overrides replace them, so each attribute gets
        // exactly one call.
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            builder.dataSetDescription(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        return null;
    }

    /**
     * Both the default value and the value column of the list use this plain text parameter
     * instead of a category built from getTypeOptions.
     */
    @Override
    protected ParameterType createValueParameter(String parameterKey) {
        return new ParameterTypeText(parameterKey, "", TextType.PLAIN);
    }
}
