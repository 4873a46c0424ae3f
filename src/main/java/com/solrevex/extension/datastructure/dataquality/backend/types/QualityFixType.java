/*
 * Lists the kinds of data quality fix, each with a string key and an optional Jackson
 * TypeReference for its configuration DTO, and maps a key string back to its constant through get.
 * The nested Constants class holds those key strings, and each one spells the same as its enum
 * constant.
 */
package com.solrevex.extension.datastructure.dataquality.backend.types;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.ReplaceNominalValuesFixConfigDto;

/**
 * This enum describes the possible implementations of data quality fixes
 *
 */
public enum QualityFixType {

    /**
     * Only REPLACE_VALUES_NOMINAL carries a TypeReference; every other constant passes null, so
     * getTypeReference returns null for them.
     */
    REPLACE_MISSINGS(Constants.REPLACE_MISSINGS, null),
    REPLACE_MISSINGS_SERIES(Constants.REPLACE_MISSINGS_SERIES, null),
    REPLACE_VALUES(Constants.REPLACE_VALUES, null),
    /**
     * The empty anonymous subclass keeps the generic argument at runtime, so Jackson can
     * deserialize JSON into a ReplaceNominalValuesFixConfigDto.
     */
    REPLACE_VALUES_NOMINAL(Constants.REPLACE_VALUES_NOMINAL, new TypeReference<ReplaceNominalValuesFixConfigDto>() {}),
    FILTER_EXAMPLES(Constants.FILTER_EXAMPLES, null),
    DESELECT_ATTRIBUTE(Constants.DESELECT_ATTRIBUTE, null),
    CHANGE_TYPE(Constants.CHANGE_TYPE, null);

    private final String name;
    private final TypeReference<? extends FixConfigurationDto> typeReference;

    QualityFixType(String name, TypeReference<? extends FixConfigurationDto> typeReference) {
        this.name = name;
        this.typeReference = typeReference;
    }

    /**
     * @return the quality fix name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the TypeReference of this fix's FixConfigurationDto.
     */
    public TypeReference<? extends FixConfigurationDto> getTypeReference() {
        return this.typeReference;
    }

    /**
     * Compares against the private name field, not Enum.name(), in declaration order; e.g.
     * "CHANGE_TYPE" is checked seven times before it matches. An unknown key returns null, and a
     * null key throws NullPointerException because equals is called on it.
     */
    public static QualityFixType get(String key) {
        for (QualityFixType type : QualityFixType.values()) {
            if (key.equals(type.name)) {
                return type;
            }
        }
        return null;
    }

    public static class Constants {

        public static final String REPLACE_MISSINGS = "REPLACE_MISSINGS";
        public static final String REPLACE_MISSINGS_SERIES = "REPLACE_MISSINGS_SERIES";
        public static final String REPLACE_VALUES = "REPLACE_VALUES";
        public static final String REPLACE_VALUES_NOMINAL = "REPLACE_VALUES_NOMINAL";
        public static final String FILTER_EXAMPLES = "FILTER_EXAMPLES";
        public static final String DESELECT_ATTRIBUTE = "DESELECT_ATTRIBUTE";
        public static final String CHANGE_TYPE = "CHANGE_TYPE";

    }
}
