/*
 * Port metadata that carries a schema builder over example set metadata and attribute metadata,
 * describing DataSchemaBuilderIOObject results. It is built either from such a builder directly or
 * from a DataSchemaBuilderIOObject. In the second case the object's data-level builder is adapted
 * to metadata types. clone gives the copy its own builder.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetMetaDataSchemaBuilder;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public class DataSchemaBuilderMetaData extends MetaData {

    private static final long serialVersionUID = 3194035707716645763L;
    /**
     * Stays null for the no-argument and data-class constructors, and clone checks for that before
     * copying.
     */
    private DataSchemaBuilder<ExampleSetMetaData, AttributeMetaData> schemaBuilder = null;

    public DataSchemaBuilderMetaData() {
    }

    public DataSchemaBuilderMetaData(Class<? extends IOObject> dataClass) {
        super(dataClass);
    }

    public DataSchemaBuilderMetaData(DataSchemaBuilder<ExampleSetMetaData, AttributeMetaData> schemaBuilder) {
        super(DataSchemaBuilderIOObject.class);
        this.schemaBuilder = schemaBuilder;
    }

    public DataSchemaBuilderMetaData(DataSchemaBuilderIOObject dataSchemaBuilderIOObject, boolean shortened) {
        super(DataSchemaBuilderIOObject.class);
        // Wraps the object's builder in a new ExampleSetMetaDataSchemaBuilder so that it works on
        // metadata rather than on example sets.
        schemaBuilder = new ExampleSetMetaDataSchemaBuilder(dataSchemaBuilderIOObject.getSchemaBuilder());
    }

    public DataSchemaBuilder<ExampleSetMetaData, AttributeMetaData> getSchemaBuilder() {
        return schemaBuilder;
    }

    @Override
    public MetaData clone() {
        // The builder is then replaced by a getClone copy, so edits to the clone's builder do not
        // reach this instance.
        DataSchemaBuilderMetaData clone = (DataSchemaBuilderMetaData) super.clone();
        if (schemaBuilder != null) {
            clone.schemaBuilder = schemaBuilder.getClone();
        }
        return clone;
    }
}
