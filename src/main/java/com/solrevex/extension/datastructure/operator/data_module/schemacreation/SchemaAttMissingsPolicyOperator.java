/*
 * Sets the missings policy of attributes in the schema builder, with the choices taken from the
 * MissingsPolicy constants. The base operator parses each configured text with stringToType and
 * collects the results into a map from name to policy. setValueMap then applies that map one entry
 * at a time.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;

import java.util.Arrays;
import java.util.Map;

/**
 * Operator that sets the missings policy of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttMissingsPolicyOperator extends AbstractSchemaBuilderOperator<SchemaOntology.MissingsPolicy> {

    public SchemaAttMissingsPolicyOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected SchemaOntology.MissingsPolicy stringToType(String value) {
        // If get returns null for a text, the base operator leaves that attribute out of the map,
        // so it is never passed to the builder.
        return SchemaOntology.MissingsPolicy.get(value);
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, SchemaOntology.MissingsPolicy> valueMap) {
        for (Map.Entry<String, SchemaOntology.MissingsPolicy> entry : valueMap.entrySet()) {
            // With default P for attributes a and b and a list entry b→Q, the map {a=P, b=Q} gives
            // two calls.
            builder.missingsPolicy(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        // Index 0 makes the first constant in getTypeOptions the preselected value.
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        // The toString texts offered here are the strings that stringToType later receives.
        return Arrays.stream(SchemaOntology.MissingsPolicy.values()).map(Enum::toString).toArray(String[]::new);
    }
}
