/*
 * Flags numeric values that a Tukey test model scores at or above the threshold and reports them
 * through the same OutlierCheckResult used for mean-distance outliers. checkAttribute refreshes
 * the column statistics and learns a model on this single column. It then scores every example in
 * iteration order and collects the 1-based positions of the flagged ones. The column mean is
 * computed only to serve as the replacement value offered by the result's replace fix.
 */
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
import com.solrevex.extension.operator.outliers.TukeyTestModel;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Variant of OutlierCheck that uses the Tukey-Test.
 * Outliers marked by this class are not always considered as extreme, but more as suspicious.
 */
public class TukeyTestOutlierCheck extends AbstractAttributeQualityCheck {


    public static final QualityCheckType KEY = QualityCheckType.TUKEY_TEST_OUTLIER_CHECK;
    public static final String DESCRIPTION = "";

    // minimum Tukey test result for a value to be marked as outlier
    private final double threshold;

    /**
     * The threshold is compared with >=, so a score exactly equal to it counts as an outlier.
     */
    public TukeyTestOutlierCheck(double threshold) {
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
        if (attribute.isNominal()) {
            return results;
        }
        // Statistics must be refreshed before the average is read; otherwise the mean handed to
        // the result could be stale.
        data.recalculateAttributeStatistics(attribute);
        double mean = data.getStatistics(attribute, "average");

        TukeyTestModel tukeyTestModel = new TukeyTestModel(data, true);

        // Learning on a one-element set limits the model to this column, so the scores below
        // depend only on its values.
        tukeyTestModel.learn(data, new LinkedHashSet<>(Collections.singleton(attribute)));

        List<Integer> outlierIds = new ArrayList<>();
        int exampleIndex = 1;

        for (Example example : data) {

            double value = example.getValue(attribute);

            // Only the numeric first part of the pair decides whether a value is flagged; the text
            // part is not used.
            Pair<Double, String> tukeyTestResult = tukeyTestModel.getTukeyResult(attribute, value);

            if (tukeyTestResult.getFirst() >= threshold) {
                // outlier identified
                // filter operators use indices beginning with 1, therefore exampleIndex starts at 1
                outlierIds.add(exampleIndex);
            }
            // Incremented for every example, flagged or not, so each index matches the example's
            // position in data.
            exampleIndex++;
        }

        if (!outlierIds.isEmpty()) {
            // helper attribute will not be build here, give the available name to the constructor
            String helperAttName = DataQualityHelper.getHelperAttName(data.getAttributes(),
                    "filter_examples");

            // The mean becomes the replacement value, and the outlier count is the size of the
            // index list.
            IssueResult outlierResult = new OutlierCheckResult(attribute.getName(), attribute.getValueType(), outlierIds.size(),
                    new IdAttributeInfoContainer(data), helperAttName, outlierIds, mean);
            results.add(outlierResult);
        }

        // An empty list means the column is nominal or no value reached the threshold.
        return results;
    }


}
