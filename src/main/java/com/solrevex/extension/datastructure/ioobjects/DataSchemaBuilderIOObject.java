/*
 * Wraps a schema builder over example sets and attribute roles as a process result that can be
 * stored as JSON. DataSchemaBuilderMetaData adapts the builder this object returns into its
 * design-time form.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

public class DataSchemaBuilderIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

    private static final long serialVersionUID = 403718190280452000L;
    /**
     * Set once at construction. The private constructor leaves it null, and toString delegates to
     * it, so toString needs it to be set.
     */
    private final DataSchemaBuilder<ExampleSet, AttributeRole> schemaBuilder;

    private DataSchemaBuilderIOObject() {
        this.schemaBuilder = null;
    }

    public DataSchemaBuilderIOObject(DataSchemaBuilder<ExampleSet, AttributeRole> schemaBuilder) {
        this.schemaBuilder = schemaBuilder;
    }

    public DataSchemaBuilder<ExampleSet, AttributeRole> getSchemaBuilder() {
        return schemaBuilder;
    }

    @Override
    public String toString() {
        return schemaBuilder.toString();
    }

}
