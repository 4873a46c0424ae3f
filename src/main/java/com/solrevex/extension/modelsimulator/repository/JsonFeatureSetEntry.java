package com.solrevex.extension.modelsimulator.repository;

import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * Entry implementation of the Feature Set handler
 */
public class JsonFeatureSetEntry extends JsonIOObjectEntry<FeatureSetIOObject> {

    /**
     * Create a new JsonEntry in the repository.
     *
     * @param name     the name of the new entry, without any file extension
     * @param parent   the parent folder for the new entry
     * @param dataType the class of the data that this new entry will hold
     */
    public JsonFeatureSetEntry(final String name, final BasicFolder parent, final Class<FeatureSetIOObject> dataType) {
        // All state lives in the superclass. This subclass only fixes the data type to
        // FeatureSetIOObject, so any other class is rejected at compile time.
        super(name, parent, dataType);
    }
}
