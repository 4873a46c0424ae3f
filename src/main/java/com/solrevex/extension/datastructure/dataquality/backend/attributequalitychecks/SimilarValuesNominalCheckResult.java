/*
 * Carries the Soundex groups found for one nominal column and turns them into two fixes. One
 * deselects the column; the other replaces each less frequent spelling with the most frequent one
 * in its group. The constructor derives the replacement map once through
 * createReplacementFromSimilarValues and registers both creators in an insertion-ordered map, and
 * setFixOperator picks one of them by key. The full group map is also kept and passed to the info
 * DTO.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.SimilarValuesNominalResultDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractIssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.DeselectAttributeFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ReplaceNominalValuesFix;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a result created by {@link SimilarValuesNominalCheck}.
 * It holds information about all values that are considered similar or equal and their frequencies.
 * It provides two different possible fixes: deselecting the attribute and REPLACE_VALUES_NOMINAL,
 * the latter being recommended.
 */
public class SimilarValuesNominalCheckResult extends AbstractIssueResult<SimilarValuesNominalResultDto> {

    public static final String NAME = "Similar Values";
    public static final String KEY = "similiar_values_nominal_check_result";
    public static final String DESCRIPTION = "This column has many similar values.";

    private final Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes = new LinkedHashMap<>();

    private final String attributeName;

    //Groups of similar values with their frequencies
    private final Map<String,Map<String,Integer>> similarValues;

    /**
     * Both fix creators are built before the fields are assigned; the groups passed in feed both
     * the replacement map and the stored similarValues.
     */
    public SimilarValuesNominalCheckResult(String attributeName, Map<String, Map<String, Integer>> similarValues) {

        FixCreator fixCreator = new DeselectAttributeFix(Collections.singletonList(attributeName));
        possibleFixes.put(fixCreator.getKey(), fixCreator);
        // The replacement map is computed once here, so every later request for this fix sees the
        // same mapping.
        fixCreator = new ReplaceNominalValuesFix(Collections.singletonList(attributeName), createReplacementFromSimilarValues(similarValues), true);
        possibleFixes.put(fixCreator.getKey(), fixCreator);
        this.attributeName = attributeName;
        this.similarValues = similarValues;
    }

    /**
     * Builds a value-to-target map in which, within each group, the value with the highest count
     * becomes the target and every other member maps to it. For {Smith=5, Smyth=2, Smithe=5} the
     * stable ascending sort gives Smyth, Smith, Smithe, so a tie goes to the later-inserted value
     * and both Smith and Smyth map to Smithe. A single-value group adds nothing. Each group must
     * be non-empty because the last element is removed unconditionally.
     */
    public static Map<String, String> createReplacementFromSimilarValues(Map<String, Map<String, Integer>> similarValues) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String,Map<String,Integer>> entry : similarValues.entrySet()) {
            List<Map.Entry<String,Integer>> valuesList = new ArrayList<>(entry.getValue().entrySet());
            // sort by values and get highest frequency as replace key
            valuesList.sort(Map.Entry.comparingByValue());
            // remove it to avoid mapping it to itself
            String replaceValue = valuesList.remove(valuesList.size()-1).getKey();
            // Only the members left after removing the target are mapped, so no value is ever
            // mapped to itself.
            for (Map.Entry<String,Integer> value : valuesList) {
                result.put(value.getKey(), replaceValue);
            }
        }
        return result;
    }

    @Override
    public Map<QualityFixType, FixCreator<FixConfigurationDto>> getPossibleFixes() {
        return possibleFixes;
    }

    @Override
    public FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key) {
        // Lookup is limited to the deselect and nominal-replace creators registered in the
        // constructor.
        return DataQualityHelper.getFromMapOrException(key, "possible fix", possibleFixes);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SimilarValuesNominalResultDto getIssueResultInfoDto() {
        // A new DTO is built on each call from the standard info and the group map passed at
        // construction.
        return new SimilarValuesNominalResultDto(getStandardResultInfoDto(), similarValues);
    }

    @Override
    protected String getIssueAttNameOrNull() {
        return attributeName;
    }

    @Override
    protected QualityFixType getRecommendedFixKey() {
        return QualityFixType.REPLACE_VALUES_NOMINAL;
    }
}
