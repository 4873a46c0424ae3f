/*
 * Wraps a DataSchema as a process result that can be stored as JSON, and prints it with the
 * schema's own text.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

public class DataSchemaIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

    private static final long serialVersionUID = -6361799542962520747L;
    /**
     * Null only after the private no-argument constructor. toString needs it to be set.
     */
    private final DataSchema schema;

    private DataSchemaIOObject() {
        this.schema = null;
    }

    public DataSchemaIOObject(DataSchema schema) {
        this.schema = schema;
    }

    public DataSchema getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        return schema.toString();
    }

}
