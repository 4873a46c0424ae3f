package com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractAttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityCheckType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides an outlier check that is applied for every column.
 * After aggregating the mean of a column it is supposed that all extreme examples (compared
 * to the mean) are outliers
 */
public class OutlierCheck extends AbstractAttributeQualityCheck {

    public static final QualityCheckType KEY = QualityCheckType.OUTLIER_CHECK;
    public static final String DESCRIPTION = "";

    // maximum offset in standard deviations to the average which will be used as threshold
    private double threshold = 2.0;

    public OutlierCheck(double threshold) {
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
        List<IssueResult<? extends IssueResultInfoDto>> results = new ArrayList<>();
        // Nominal columns have no mean or variance, so they never produce a result; an empty list
        // means no issue.
        if (attribute.isNominal()) {
            return results;
        }
        // Statistics are recalculated first so that average and variance reflect the current data
        // rather than earlier cached values.
        data.recalculateAttributeStatistics(attribute);
        double mean = data.getStatistics(attribute, "average");
        double std = Math.sqrt(data.getStatistics(attribute, "variance"));

        List<Integer> outlierIds = new ArrayList<>();
        // Positions follow the iteration order of the example set.
        int exampleIndex = 1;

        for (Example example : data) {

            double value = example.getValue(attribute);
            // Flags values strictly more than threshold standard deviations from the mean. For
            // example, mean 10, std 3 and threshold 2 flag values below 4 or above 16. A NaN value
            // never matches, and with zero variance nothing is flagged.
            if (Math.abs(mean - value) > threshold * std) {
                // outlier identified
                // filter operators use indices beginning with 1, therefore exampleIndex starts at 1
                outlierIds.add(exampleIndex);
            }
            exampleIndex++;
        }

        if (!outlierIds.isEmpty()) {
            // helper attribute will not be build here, give the available name to the constructor
            String helperAttName = DataQualityHelper.getHelperAttName(data.getAttributes(),
                    "filter_examples");

            // The mean is passed as the replacement value offered for the outlier rows.
            IssueResult outlierResult = new OutlierCheckResult(attribute.getName(), attribute.getValueType(), outlierIds.size(),
                    new IdAttributeInfoContainer(data), helperAttName, outlierIds, mean);
            results.add(outlierResult);
        }

        return results;
    }


}
