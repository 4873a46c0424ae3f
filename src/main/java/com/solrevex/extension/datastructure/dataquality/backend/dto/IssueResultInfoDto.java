/*
 * Immutable record of one detected issue: its name, description, affected attribute, recommended
 * fix key and the fixes offered. Each offered fix carries its own key, name, description and
 * configuration object, and Lombok generates the constructors and getters.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dto;

import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

@Data
public class IssueResultInfoDto {
    protected final String name;
    protected final String description;
    protected final String attributeName;
    protected final QualityFixType recommendedFixKey;
    protected final List<PossibleFixContainer> possible_fixes;

    @Getter
    @AllArgsConstructor
    public static class PossibleFixContainer {
        protected final QualityFixType key;
        protected final String name;
        protected final String description;
        protected final FixConfigurationDto configurationDto;
    }
}
