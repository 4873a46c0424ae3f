/*
 * Declares the repository entry types for the three JSON-stored result classes. Each subclass only
 * fixes the JsonIOObjectEntry type parameter, which lets the handlers in
 * DataStructureIOObjectHandlers return a concrete entry class.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

public class DataStructureJsonIOObjectEntries {

    public static class JsonProblemContextIOObjectEntry extends JsonIOObjectEntry<ProblemContextIOObject> {

        /**
         * Passes the entry name, its parent folder and the result class straight to the base
         * entry. The other two entries do the same.
         */
        public JsonProblemContextIOObjectEntry(final String name, final BasicFolder parent, final Class<ProblemContextIOObject> dataType) {
            super(name, parent, dataType);
        }
    }

    public static class JsonDataSchemaBuilderIOObjectEntry
            extends JsonIOObjectEntry<DataSchemaBuilderIOObject> {

        public JsonDataSchemaBuilderIOObjectEntry(final String name, final BasicFolder parent, final Class<DataSchemaBuilderIOObject> dataType) {
            super(name, parent, dataType);
        }
    }

    public static class JsonDataSchemaIOObjectEntry extends JsonIOObjectEntry<DataSchemaIOObject> {

        public JsonDataSchemaIOObjectEntry(final String name, final BasicFolder parent, final Class<DataSchemaIOObject> dataType) {
            super(name, parent, dataType);
        }
    }
}
