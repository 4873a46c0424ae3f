/*
 * Port metadata holding a DataSchema for DataSchemaIOObject results. When built from such an
 * object it keeps the same schema reference. clone swaps in a getClone copy, so cloned metadata
 * never shares the schema.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class DataSchemaMetaData extends MetaData {

    private static final long serialVersionUID = 3194035707716645763L;
    private DataSchema schema = null;

    public DataSchemaMetaData() {
    }

    public DataSchemaMetaData(Class<? extends IOObject> dataClass) {
        super(dataClass);
    }

    public DataSchemaMetaData(DataSchema schema) {
        super(DataSchemaIOObject.class);
        this.schema = schema;
    }

    public DataSchemaMetaData(DataSchemaIOObject dataSchemaIOObject, boolean shortened) {
        // Delegates to the schema constructor, so the data class becomes DataSchemaIOObject.
        this(dataSchemaIOObject.getSchema());
    }

    public DataSchema getSchema() {
        return schema;
    }

    @Override
    public DataSchemaMetaData clone() {
        DataSchemaMetaData schemaMetaData = (DataSchemaMetaData) super.clone();
        if (schema != null) {
            schemaMetaData.schema = schema.getClone();
        }
        return schemaMetaData;
    }

}
