/*
 * Sets whether attributes are optional in the schema builder from a true/false choice, using the
 * base operator's value map of defaults plus overrides.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;

import java.util.Map;

/**
 * Operator that sets the optional property of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttOptionalOperator extends AbstractSchemaBuilderOperator<Boolean> {

    public SchemaAttOptionalOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected Boolean stringToType(String value) {
        // Boolean.valueOf never returns null: "true" in any letter case gives true, and anything
        // else, including null, gives false. So every selected attribute and every list entry gets
        // a value.
        return Boolean.valueOf(value);
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, Boolean> valueMap) {
        for (Map.Entry<String, Boolean> entry : valueMap.entrySet()) {
            builder.optional(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        // Index 0 selects "true", so by default each selected attribute is passed true.
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        return new String[]{Boolean.TRUE.toString(), Boolean.FALSE.toString()};
    }
}
