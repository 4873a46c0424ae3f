/*
 * Ties FeatureSetIOObject to its JSON entry class JsonFeatureSetEntry and to the suffix
 * "rmfeatset" by answering the three lookups that the JsonStorableIOObjectHandler base declares.
 * The private constructor means INSTANCE is the only object of this class that ever exists.
 */
package com.solrevex.extension.modelsimulator.repository;

import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for entry class objects.
 */
public final class FeatureSetHandler extends JsonStorableIOObjectHandler<FeatureSetIOObject, JsonFeatureSetEntry> {
    private static final String FEATURE_SET_SUFFIX = "rmfeatset";
    /**
     * Singleton instance of the handler
     */
    public static final FeatureSetHandler INSTANCE = new FeatureSetHandler();

    private FeatureSetHandler() {
    }

    @Override
    public String getSuffix() {
        return FEATURE_SET_SUFFIX;
    }

    @Override
    public Class<FeatureSetIOObject> getIOOClass() {
        return FeatureSetIOObject.class;
    }

    /**
     * Pairs with getIOOClass: JsonFeatureSetEntry is declared over FeatureSetIOObject, so both
     * type arguments of the base class agree.
     */
    @Override
    public Class<JsonFeatureSetEntry> getEntryType() {
        return JsonFeatureSetEntry.class;
    }
}
