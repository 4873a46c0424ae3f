package com.solrevex.extension.datastructure.data_requirement.statistics;

import com.solrevex.extension.datastructure.JsonResolverWithRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves json type ids of Statistics objects to their concrete classes, with a registry of the known
 * Statistics implementations.
 */
public class JsonStatisticsResolver extends JsonResolverWithRegistry<Statistics> {

    /**
     * Both maps are declared before INSTANCE. Static fields initialize in textual order, so they
     * exist when the constructor receives them.
     */
    private static final Map<String, Class<? extends Statistics>> nameToClass = new ConcurrentHashMap<>();

    private static final Map<Class<? extends Statistics>, String> classToName = new ConcurrentHashMap<>();


    public static final JsonStatisticsResolver INSTANCE = new JsonStatisticsResolver();

    protected JsonStatisticsResolver() {
        super(nameToClass, classToName);
    }

    static {
        INSTANCE.register(DateTimeStatistics.class);
        INSTANCE.register(NominalStatistics.class);
        INSTANCE.register(NumericalStatistics.class);
    }
}
