/*
 * Sets the replace method of attributes in the schema builder from the ReplaceMethod constants.
 * Texts from the default value, the parameter list or the reference set are parsed here, merged by
 * the base operator into a map from name to method, and applied by setValueMap.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;

import java.util.Arrays;
import java.util.Map;

/**
 * Operator that selects the replace method of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttReplaceMethodOperator extends AbstractSchemaBuilderOperator<SchemaOntology.ReplaceMethod> {

    public SchemaAttReplaceMethodOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected SchemaOntology.ReplaceMethod stringToType(String value) {
        // A null result from get makes the base operator skip that attribute or row rather than
        // pass null to the builder.
        return SchemaOntology.ReplaceMethod.get(value);
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, SchemaOntology.ReplaceMethod> valueMap) {
        for (Map.Entry<String, SchemaOntology.ReplaceMethod> entry : valueMap.entrySet()) {
            // A list entry for an attribute that also got the default replaces it in the map, so
            // only the later value reaches replaceMethod.
            builder.replaceMethod(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        // Index 0 preselects the first ReplaceMethod text from getTypeOptions.
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        return Arrays.stream(SchemaOntology.ReplaceMethod.values()).map(Enum::toString).toArray(String[]::new);
    }
}
