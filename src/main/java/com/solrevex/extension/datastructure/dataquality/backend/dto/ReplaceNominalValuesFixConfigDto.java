/*
 * Mutable fix settings: attribute names, a string-to-string replacement map and a complete-entry
 * flag, with Lombok accessors.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ReplaceNominalValuesFixConfigDto implements FixConfigurationDto {
    private List<String> attributeNames;
    private Map<String, String> replacementMap;
    private boolean searchForCompleteEntry;
}
