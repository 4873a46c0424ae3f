/*
 * Resolves the rm_object_type property named in DataSchemaBuilder's JsonTypeInfo annotation
 * through a registry of builder classes. The static block registers ExampleSetSchemaBuilder and
 * ExampleSetMetaDataSchemaBuilder on the single INSTANCE.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.solrevex.extension.datastructure.JsonResolverWithRegistry;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetMetaDataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetSchemaBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonDataSchemaBuilderResolver extends JsonResolverWithRegistry<DataSchemaBuilder<?,?>> {

    /**
     * Static and declared before INSTANCE, so the maps already exist when its constructor runs;
     * any instance made through the protected constructor shares these same maps.
     */
    private static final Map<String, Class<? extends DataSchemaBuilder<?,?>>> nameToClass = new ConcurrentHashMap<>();
    private static final Map<Class<? extends DataSchemaBuilder<?,?>>, String> classToName = new ConcurrentHashMap<>();

    public static final JsonDataSchemaBuilderResolver INSTANCE = new JsonDataSchemaBuilderResolver();

    static {
        INSTANCE.register(ExampleSetSchemaBuilder.class);
        INSTANCE.register(ExampleSetMetaDataSchemaBuilder.class);
    }

    protected JsonDataSchemaBuilderResolver() {
        super(nameToClass, classToName);
    }
}
