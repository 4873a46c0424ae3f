/*
 * Sets the statistics acceptance policy of attributes in the schema builder, with the choices
 * listed from the StatisticsAcceptancePolicy constants. The base operator resolves the default,
 * the list entries or the reference rows into a map from name to policy via stringToType, and
 * setValueMap forwards every entry to statisticsAcceptancePolicy.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;

import java.util.Arrays;
import java.util.Map;

/**
 * Operator that sets the statistics policy of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttStatAcceptancePolicyOperator extends AbstractSchemaBuilderOperator<SchemaOntology.StatisticsAcceptancePolicy> {

    public SchemaAttStatAcceptancePolicyOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected SchemaOntology.StatisticsAcceptancePolicy stringToType(String value) {
        // A null result from get removes that attribute from the update, because the base operator
        // only puts non-null values.
        return SchemaOntology.StatisticsAcceptancePolicy.get(value);
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, SchemaOntology.StatisticsAcceptancePolicy> valueMap) {
        for (Map.Entry<String, SchemaOntology.StatisticsAcceptancePolicy> entry : valueMap.entrySet()) {
            // With attributes a and b selected for default P and reference row b→Q, the map {a=P,
            // b=Q} yields two calls.
            builder.statisticsAcceptancePolicy(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        // Index 0 preselects the first StatisticsAcceptancePolicy text.
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        return Arrays.stream(SchemaOntology.StatisticsAcceptancePolicy.values()).map(Enum::toString).toArray(String[]::new);
    }
}
