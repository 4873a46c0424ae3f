/*
 * Fills missing values in the listed columns of a series with the value before them. It adds a
 * time-series replacement operator behind the given port and returns its output for the next fix.
 */
package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.extension.timeseries.operator.transformation.ReplaceMissingValuesOperator;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;

import java.util.List;

public class ReplaceMissingsSeriesFix extends AbstractDefaultFixCreator {
    public static final String NAME = "Replace Missing Values (Series)";
    public static final QualityFixType KEY = QualityFixType.REPLACE_MISSINGS_SERIES;
    public static final String DESCRIPTION = "The missing values of the attributes will be replaced by the previous value.";
    private List<String> attributeNames;

    public ReplaceMissingsSeriesFix(List<String> attributeNames) {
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
        Operator operator = createSubsetOperator(
                ReplaceMissingValuesOperator.class,
                attributeNames,
                false,
                true);

        // The same previous-value rule is set for numerical, nominal and date-time columns. A
        // numeric series 5, ?, ?, 7 becomes 5, 5, 5, 7, and nominal or date-time columns are
        // filled the same way.
        operator.setParameter("replace_type_numerical", "previous value");
        operator.setParameter("replace_type_nominal", "previous value");
        operator.setParameter("replace_type_date_time", "previous value");
        operator.setParameter("ensure_finite_values", Boolean.TRUE.toString());


        // Unlike the other fixes, this one names the input and output ports explicitly as "example
        // set" when wiring the operator in behind previousOutputPort.
        return addSingleOperator(process, operator, previousOutputPort, "example set",
                "example set");
    }

    /**
     * Leaves attributeNames null; set it before updateProcess so the operator has columns to
     * select.
     */
    public ReplaceMissingsSeriesFix() {
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }
}
