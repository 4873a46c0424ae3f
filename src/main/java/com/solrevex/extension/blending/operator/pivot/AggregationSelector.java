package com.solrevex.extension.blending.operator.pivot;

import com.solrevex.math.aggregation.AggregationManager;
import com.solrevex.math.aggregation.manager.AggregationManagers;
import com.solrevex.operator.OperatorVersion;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Util class to find the aggregation function provider based on the training version.
 *
 * Differentiates between legacy and the latest versions by available aggregation functions.
 *
 */
final class AggregationSelector {

    private AggregationSelector() {
        // Throws even if called reflectively.
        throw new UnsupportedOperationException("Cannot instantiate static utility class");
    }

    /**
     * Retrieves the aggregation function provider based on the training version.
     *
     * @param trainingVersion
     *         the last version the model was trained with
     * @return the aggregation functions available at this training version
     */
    static Map<String, Supplier<AggregationManager>> getAggregationManagers(final OperatorVersion trainingVersion) {
        Map<String, Supplier<AggregationManager>> managers;
        // The bound is inclusive: models trained at or before this version keep the legacy
        // function set, so applying them uses the functions they were trained with.
        if (trainingVersion.isAtMost(PivotOperator.MODE_LEAST_IMPROVEMENT)) {
            managers = AggregationManagers.INSTANCE.getLegacyAggregationManagers();
        } else {
            managers = AggregationManagers.INSTANCE.getAggregationManagers();
        }
        return managers;
    }
}
