/*
 * Packages an outlier finding for one numeric column and offers three ways to resolve it:
 * deselecting the column, filtering the flagged examples, or replacing their values. The
 * constructor builds all three fix creators up front from one list of 1-based example indices. It
 * stores them in an insertion-ordered map keyed by each creator's own key, so they are offered in
 * the order deselect, filter, replace. Callers read that map through getPossibleFixes or pick one
 * entry by key through setFixOperator, and the description reports how many outliers were found.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultIssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.DeselectAttributeFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.FilterExampleFix;
import com.solrevex.extension.datastructure.dataquality.backend.qualityfixes.ReplaceValuesFix;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;

/**
 * Result of an outlier check. It offers deselecting the attribute, filtering the outlier examples
 * or replacing the outlier values; filtering the examples is recommended.
 */
public class OutlierCheckResult extends AbstractDefaultIssueResult {


    public static final String NAME = "Outliers";
    public static final String KEY = "outlier_check_result";
    /**
     * Format pattern filled in by getDescription; an outlierCount of 3 yields "This column has 3
     * outliers."
     */
    public static final String DESCRIPTION = "This column has %d outliers.";

    /**
     * Insertion-ordered so the fixes keep the order in which the constructor adds them; a creator
     * whose key equalled an earlier one would replace that entry.
     */
    private final Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes = new LinkedHashMap<>();

    private final String attributeName;
    private final int attributeType;
    private final int outlierCount;
    private final IdAttributeInfoContainer idAttributeInfoContainer;
    private final List<Integer> filterExampleIds;
    private final double replaceValue;

    public OutlierCheckResult(String attributeName, int attributeType, int outlierCount, IdAttributeInfoContainer idAttributeInfoContainer, String filterExampleHelperAttName, List<Integer> filterExampleIds,
                              double replaceValue) {
        FixCreator fixCreator = new DeselectAttributeFix(Collections.singletonList(attributeName));
        possibleFixes.put(fixCreator.getKey(), fixCreator);
        fixCreator =  new FilterExampleFix(idAttributeInfoContainer, filterExampleHelperAttName, filterExampleIds, false);
        possibleFixes.put(fixCreator.getKey(), fixCreator);
        // The replacement map holds one entry for this column, pairing its value type and
        // replacement value with the same index list given to the filter fix. Both fixes therefore
        // act on exactly the flagged examples.
        Map<String, Pair<Pair<Integer, Double>, List<Integer>>> replaceMap = new LinkedHashMap<>();
        replaceMap.put(attributeName, new Pair<>(new Pair<>(attributeType, replaceValue), filterExampleIds));
        fixCreator = new ReplaceValuesFix(replaceMap, idAttributeInfoContainer);
        possibleFixes.put(fixCreator.getKey(), fixCreator);
        this.attributeName = attributeName;
        this.attributeType = attributeType;
        this.outlierCount = outlierCount;
        this.idAttributeInfoContainer = idAttributeInfoContainer;
        this.filterExampleIds = filterExampleIds;
        this.replaceValue = replaceValue;
    }

    @Override
    public Map<QualityFixType, FixCreator<FixConfigurationDto>> getPossibleFixes() {
        // Returns the field itself, not a copy, so a caller changing the map changes the fixes
        // this result offers.
        return possibleFixes;
    }

    @Override
    public FixCreator<FixConfigurationDto> setFixOperator(QualityFixType key) {
        // Only the keys of the three creators built in the constructor can be found here.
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
        // The count is fixed at construction, so the text does not change if the data is modified
        // later.
        return String.format(DESCRIPTION, outlierCount);
    }

    @Override
    protected String getIssueAttNameOrNull() {
        return attributeName;
    }

    @Override
    protected QualityFixType getRecommendedFixKey() {
        return QualityFixType.FILTER_EXAMPLES;
    }
}
