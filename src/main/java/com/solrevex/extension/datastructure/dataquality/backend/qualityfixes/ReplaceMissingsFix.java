/*
 * Fills missing values in the listed columns with the column average. It adds one missing-value
 * replenishment operator behind the given port and returns its output for the next fix.
 */
package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.MissingValueReplenishment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;

public class ReplaceMissingsFix extends AbstractDefaultFixCreator {
    public static final String NAME = "Replace Missing Values";
    public static final QualityFixType KEY = QualityFixType.REPLACE_MISSINGS;
    public static final String DESCRIPTION = "The missing values of the attributes will be replaced by the average.";
    private List<String> attributeNames;

    public ReplaceMissingsFix(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }

    @Override
    public QualityFixType getKey() {
        return KEY;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException {
        // One (name, "average") pair is built per column, so ["age", "income"] yields two entries;
        // an empty list yields an empty parameter list.
        List<Pair<String, String>> replaceParams = new ArrayList<>();
        for (String name : attributeNames) {
            replaceParams.add(new Pair<>(name, "average"));
        }

        // The operator is given the same names the pairs were built from, so its column selection
        // and its per-column rules cover the same columns.
        Operator operator = createSubsetOperator(
                MissingValueReplenishment.class,
                attributeNames,
                false,
                true);

        // The pairs are written into the operator's "columns" list parameter, mapping each column
        // name to its replacement method.
        setParameterList(operator, replaceParams, null, null, "columns");

        return addSingleProcessingOperator(process, operator, previousOutputPort);
    }

    /**
     * Leaves attributeNames null; iterating it in updateProcess would then throw
     * NullPointerException, so set it first.
     */
    public ReplaceMissingsFix() {
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }
}
