/*
 * Produces a DataSchemaImpl that carries only a name and a description, with 0 as the third
 * argument. Calling one of the setters before build swaps the default text for user-data or
 * use-case wording, and each setter returns the builder so calls can be chained.
 */
package com.solrevex.extension.datastructure.data_requirement.schema.emptyschema;

import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaImpl;

public class EmptySchemaBuilder {

    private String dataSetName = "Empty Schema";

    private String dataSetDescription = "No data provided";

    public EmptySchemaBuilder() {
    }

    public EmptySchemaBuilder setToEmptyUserDataSchema(){
        this.dataSetName = "Empty User Data";
        this.dataSetDescription = "No user data provided";
        return this;
    }
    public EmptySchemaBuilder setToEmptyUseCaseSchema(){
        this.dataSetName = "Empty Schema";
        this.dataSetDescription = "No Schema provided";
        return this;
    }

    public DataSchema build(){
        return new DataSchemaImpl(dataSetName, dataSetDescription, 0);

    }

}
