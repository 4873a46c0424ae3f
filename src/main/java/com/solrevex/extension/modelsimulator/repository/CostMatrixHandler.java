/*
 * Ties CostMatrixIOObject to its JSON entry class JsonCostMatrixEntry and to the suffix
 * "rmcostmat" by answering the three lookups that the JsonStorableIOObjectHandler base declares.
 * The private constructor means INSTANCE is the only object of this class that ever exists.
 */
package com.solrevex.extension.modelsimulator.repository;

import com.solrevex.extension.modelsimulator.operator.scoring.CostMatrixIOObject;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Provides handler for stroring the entry object.
 */
public final class CostMatrixHandler extends JsonStorableIOObjectHandler<CostMatrixIOObject, JsonCostMatrixEntry> {
    private static final String COST_MATRIX_SUFFIX = "rmcostmat";
    /**
     * Singleton instance of the handler
     */
    public static final CostMatrixHandler INSTANCE = new CostMatrixHandler();

    private CostMatrixHandler() {
    }

    @Override
    public String getSuffix() {
        return COST_MATRIX_SUFFIX;
    }

    @Override
    public Class<CostMatrixIOObject> getIOOClass() {
        return CostMatrixIOObject.class;
    }

    /**
     * Pairs with getIOOClass: JsonCostMatrixEntry is declared over CostMatrixIOObject, so both
     * type arguments of the base class agree.
     */
    @Override
    public Class<JsonCostMatrixEntry> getEntryType() {
        return JsonCostMatrixEntry.class;
    }
}
