/*
 * Same registry pattern for DataSchema: DataSchemaImpl is registered on INSTANCE in the static
 * block, and the static maps given to the superclass are shared by every instance.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.solrevex.extension.datastructure.JsonResolverWithRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonDataSchemaResolver extends JsonResolverWithRegistry<DataSchema> {

    private static final Map<String, Class<? extends DataSchema>> nameToClass = new ConcurrentHashMap<>();
    private static final Map<Class<? extends DataSchema>, String> classToName = new ConcurrentHashMap<>();

    public static final JsonDataSchemaResolver INSTANCE = new JsonDataSchemaResolver();

    static {
        INSTANCE.register(DataSchemaImpl.class);
    }

    protected JsonDataSchemaResolver() {
        super(nameToClass, classToName);
    }
}
