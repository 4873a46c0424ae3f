package com.solrevex.extension.datastructure.dataquality.backend.types;

/**
 * This enum describes the possible classes of data quality checks
 *
 */
public enum QualityCheckType {

    /**
     * Quality check categories
     */
    MISSING_VALUES_CHECK,
    OUTLIER_CHECK,
    NOMINAL_OUTLIER_CHECK,
    TUKEY_TEST_OUTLIER_CHECK,
    SIMILAR_VALUES_NOMINAL,
    /**
     * Constants are defined by name only; no values are attached.
     */
    WRONG_TYPE
}
