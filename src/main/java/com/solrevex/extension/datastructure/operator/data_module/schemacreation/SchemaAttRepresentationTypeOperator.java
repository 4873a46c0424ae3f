/*
 * Sets the representation type of attributes in the schema builder, with the options built from
 * the RepresentationType constants. The base operator turns the configured texts into a map from
 * name to type through stringToType, and setValueMap writes each pair with representationType.
 */
package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.OperatorDescription;

import java.util.Arrays;
import java.util.Map;

/**
 * Operator that sets the type of representation of the {@link com.solrevex.example.Attribute}s of the data set.
 */
public class SchemaAttRepresentationTypeOperator extends AbstractSchemaBuilderOperator<SchemaOntology.RepresentationType> {

    public SchemaAttRepresentationTypeOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected SchemaOntology.RepresentationType stringToType(String value) {
        // Attributes whose text gives null from get are left out of the map by the base operator,
        // so the builder is not called for them.
        return SchemaOntology.RepresentationType.get(value);
    }

    @Override
    protected <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, SchemaOntology.RepresentationType> valueMap) {
        for (Map.Entry<String, SchemaOntology.RepresentationType> entry : valueMap.entrySet()) {
            // The map keeps insertion order, with default entries first and then names that appear
            // only in the list or reference set.
            builder.representationType(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    @Override
    protected int getDefaultType() {
        // Index 0 makes the first RepresentationType text the preselected default.
        return 0;
    }

    @Override
    protected String[] getTypeOptions() {
        // Each option's toString text is the string later handed to stringToType.
        return Arrays.stream(SchemaOntology.RepresentationType.values()).map(Enum::toString).toArray(String[]::new);
    }
}
