/*
 * Issue result that adds a nested map of similar values to the base issue fields. One constructor
 * copies the five base fields from an existing result, and the other takes them directly.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dto;

import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.List;
import java.util.Map;

public class SimilarValuesNominalResultDto extends IssueResultInfoDto {
    /**
     * Stored as passed, without a copy, so any later change the caller makes to these maps shows
     * through the getter.
     */
    private final Map<String, Map<String, Integer>> similarValues;

    public SimilarValuesNominalResultDto(IssueResultInfoDto baseResultInfoDto, Map<String, Map<String, Integer>> similarValues) {
        super(baseResultInfoDto.name, baseResultInfoDto.description, baseResultInfoDto.attributeName,
                baseResultInfoDto.recommendedFixKey, baseResultInfoDto.possible_fixes);
        this.similarValues = similarValues;
    }

    public SimilarValuesNominalResultDto(String name, String description, String attributeName, QualityFixType recommendedFixKey,
                                         List<PossibleFixContainer> possible_fixes, Map<String, Map<String, Integer>> similarValues) {
        super(name, description, attributeName, recommendedFixKey, possible_fixes);
        this.similarValues = similarValues;
    }

    public Map<String, Map<String, Integer>> getSimilarValues() {
        return similarValues;
    }
}
