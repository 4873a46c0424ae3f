/*
 * Finds spellings of the same nominal value by grouping the column's occurring values under their
 * Soundex code. checkAttribute first refreshes the column statistics and collects the count of
 * every mapped value that appears at least once. It then groups those values by their encoding and
 * emits a single SimilarValuesNominalCheckResult as soon as any group reaches the threshold.
 * Numeric columns, and columns where no group is large enough, yield an empty list.
 */
package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractAttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;
import org.apache.commons.codec.language.Soundex;

/**
 * This class groups the values of a nominal attribute by their Soundex encoding.
 * If any group holds at least as many values as the given threshold, a result is created
 * that provides a resolving replacement where equal values are indicated
 */
public class SimilarValuesNominalCheck extends AbstractAttributeQualityCheck {

    public static final QualityCheckType KEY = QualityCheckType.SIMILAR_VALUES_NOMINAL;
    public static final String DESCRIPTION = "";
    /**
     * Minimum number of distinct values sharing one code that triggers a result. With 1 or less,
     * any column that holds at least one occurring value is reported.
     */
    private final int threshold;

    /**
     * One encoder instance is reused for every value and every call.
     */
    private final StringEncoder encoder = new Soundex();
    private static final Logger logger = Logger.getLogger(SimilarValuesNominalCheck.class.getName());



    public SimilarValuesNominalCheck(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public QualityCheckType getKey() {
        return KEY;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public List<IssueResult<? extends IssueResultInfoDto>> checkAttribute(ExampleSet data, AttributeRole attributeRole) {
        Attribute attribute = attributeRole.getAttribute();
        if (!attribute.isNominal()) {
            return new ArrayList<>();
        }
        // Refreshing first makes the per-value counts read below reflect the current data.
        data.recalculateAttributeStatistics(attribute);

        List<IssueResult<? extends IssueResultInfoDto>> results = new ArrayList<>();
        LinkedHashMap<String, Integer> frequencies = new LinkedHashMap<>();

        // Mapped values that never occur get a count of 0 and are left out, so they cannot form or
        // enlarge a group. The counts that are kept are truncated to int and stay in mapping
        // order.
        for (String value : attribute.getMapping().getValues()) {
            double counter = data.getStatistics(attribute, "count", value);
            if (counter > 0) {
                frequencies.put(value, (int) counter);
            }
        }

        Map<String, Map<String,Integer>> encodedGroups = new LinkedHashMap<>();

        for (Map.Entry<String, Integer> entry: frequencies.entrySet()) {
            String value = entry.getKey();
            String encodedValue = null;
            try {
                // Values that share a code land in the same group; for example, two spellings
                // whose Soundex codes match form a group of size 2.
                encodedValue = encoder.encode(value);
            } catch (EncoderException | IllegalArgumentException encoderException) {
                logger.warning("Could not encode value: " + value);
                logger.warning("Exception Message: " + encoderException.getLocalizedMessage());
            }
            Map<String,Integer> encodedGroup = encodedGroups.get(encodedValue);
            if (encodedGroup == null) {
                encodedGroup = new LinkedHashMap<String,Integer>();
            }
            encodedGroup.put(value, entry.getValue());

            encodedGroups.put(encodedValue, encodedGroup);
        }

        // The scan stops at the first group that is large enough. The result then receives every
        // group, including single-value ones, so at most one result is returned per column.
        for (Map.Entry<String, Map<String,Integer>> entry: encodedGroups.entrySet()) {
            if (entry.getValue().size() >= threshold) {
                SimilarValuesNominalCheckResult similarValuesNominalCheckResult = new SimilarValuesNominalCheckResult(attribute.getName(), encodedGroups);
                results.add(similarValuesNominalCheckResult);
                return results;
            }
        }

        return results;
    }

}
