package com.solrevex.extension.modelsimulator.repository;

import com.solrevex.extension.modelsimulator.operator.scoring.CostMatrixIOObject;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * JSON implementation of an entry object, used to store and load the entry IOObjects.
 */
public class JsonCostMatrixEntry extends JsonIOObjectEntry<CostMatrixIOObject> {
    /**
     * Create a new JsonEntry in the repository.
     *
     * @param name     the name of the new entry, without any file extension
     * @param parent   the parent folder for the new entry
     * @param dataType the class of the data that this new entry will hold
     */
    public JsonCostMatrixEntry(final String name, final BasicFolder parent, final Class<CostMatrixIOObject> dataType) {
        // All state lives in the superclass. This subclass only fixes the data type to
        // CostMatrixIOObject, so any other class is rejected at compile time.
        super(name, parent, dataType);
    }
}
