/*
 * Declares one JSON storage handler per result type: problem contexts, schema builders and
 * schemas. Each handler is a singleton reached through its INSTANCE field. It supplies the generic
 * JsonStorableIOObjectHandler base with three things: the result class, the matching entry class
 * from DataStructureJsonIOObjectEntries, and a suffix string. The holder class itself cannot be
 * instantiated.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.ioobjects.DataStructureJsonIOObjectEntries.JsonDataSchemaBuilderIOObjectEntry;
import com.solrevex.extension.datastructure.ioobjects.DataStructureJsonIOObjectEntries.JsonDataSchemaIOObjectEntry;
import com.solrevex.extension.datastructure.ioobjects.DataStructureJsonIOObjectEntries.JsonProblemContextIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

public final class DataStructureIOObjectHandlers {

    private DataStructureIOObjectHandlers() {
    }

    /**
     * Binds ProblemContextIOObject to JsonProblemContextIOObjectEntry and to the
     * problem_context_json suffix.
     */
    public static class ProblemContextIOObjectHandler
            extends
            JsonStorableIOObjectHandler<ProblemContextIOObject, JsonProblemContextIOObjectEntry> {

        public static final String PROBLEM_CONTEXT_IO_OBJECT_SUFFIX = "problem_context_json";
        /**
         * The only instance, because the constructor is private. These handlers hold no instance
         * fields, so one shared object serves every caller.
         */
        public static final ProblemContextIOObjectHandler INSTANCE = new ProblemContextIOObjectHandler();

        private ProblemContextIOObjectHandler() {
        }

        /**
         * getEntryType and getIOOClass are the runtime form of the two type parameters, so each
         * must name the same class as its matching parameter.
         */
        @Override
        public Class<JsonProblemContextIOObjectEntry> getEntryType() {
            return JsonProblemContextIOObjectEntry.class;
        }

        @Override
        public String getSuffix() {
            return PROBLEM_CONTEXT_IO_OBJECT_SUFFIX;
        }

        @Override
        public Class<ProblemContextIOObject> getIOOClass() {
            return ProblemContextIOObject.class;
        }
    }

    /**
     * Follows the same pattern for DataSchemaBuilderIOObject, using the data_schema_builder_json
     * suffix and a single INSTANCE.
     */
    public static class DataSchemaBuilderIOObjectHandler
            extends
            JsonStorableIOObjectHandler<DataSchemaBuilderIOObject, JsonDataSchemaBuilderIOObjectEntry> {

        public static final String DATA_SCHEMA_BUILDER_IO_OBJECT_SUFFIX = "data_schema_builder_json";
        public static final DataSchemaBuilderIOObjectHandler INSTANCE = new DataSchemaBuilderIOObjectHandler();

        private DataSchemaBuilderIOObjectHandler() {
        }

        @Override
        public Class<JsonDataSchemaBuilderIOObjectEntry> getEntryType() {
            return JsonDataSchemaBuilderIOObjectEntry.class;
        }

        @Override
        public String getSuffix() {
            return DATA_SCHEMA_BUILDER_IO_OBJECT_SUFFIX;
        }

        @Override
        public Class<DataSchemaBuilderIOObject> getIOOClass() {
            return DataSchemaBuilderIOObject.class;
        }
    }

    /**
     * Follows the same pattern for DataSchemaIOObject, using the data_schema_json suffix and a
     * single INSTANCE.
     */
    public static class DataSchemaIOObjectHandler
            extends JsonStorableIOObjectHandler<DataSchemaIOObject, JsonDataSchemaIOObjectEntry> {

        public static final String DATA_SCHEMA_IO_OBJECT_SUFFIX = "data_schema_json";
        public static final DataSchemaIOObjectHandler INSTANCE = new DataSchemaIOObjectHandler();

        private DataSchemaIOObjectHandler() {
        }

        @Override
        public Class<JsonDataSchemaIOObjectEntry> getEntryType() {
            return JsonDataSchemaIOObjectEntry.class;
        }

        @Override
        public String getSuffix() {
            return DATA_SCHEMA_IO_OBJECT_SUFFIX;
        }

        @Override
        public Class<DataSchemaIOObject> getIOOClass() {
            return DataSchemaIOObject.class;
        }
    }

}
