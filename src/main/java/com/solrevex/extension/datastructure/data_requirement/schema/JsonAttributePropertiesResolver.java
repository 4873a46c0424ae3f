/*
 * Holds the registry that pairs AttributeProperties classes with type names for JSON; the static
 * block registers AttributePropertiesImpl on the single INSTANCE.
 */
package com.solrevex.extension.datastructure.data_requirement.schema;

import com.solrevex.extension.datastructure.JsonResolverWithRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonAttributePropertiesResolver extends JsonResolverWithRegistry<AttributeProperties> {

    /**
     * Static and declared before INSTANCE, so both maps exist when its constructor hands them to
     * the superclass; static initializers run in textual order.
     */
    private static final Map<String, Class<? extends AttributeProperties>> nameToClass = new ConcurrentHashMap<>();
    private static final Map<Class<? extends AttributeProperties>, String> classToName = new ConcurrentHashMap<>();

    public static final JsonAttributePropertiesResolver INSTANCE = new JsonAttributePropertiesResolver();

    static {
        INSTANCE.register(AttributePropertiesImpl.class);
    }

    protected JsonAttributePropertiesResolver() {
        super(nameToClass, classToName);
    }
}
