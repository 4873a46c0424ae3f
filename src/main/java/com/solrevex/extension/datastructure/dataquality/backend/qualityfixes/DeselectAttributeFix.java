/*
 * Removes the listed columns by placing one attribute filter operator behind the given output port
 * and returning that operator's output. The next fix in the chain then receives the data without
 * those columns.
 */
package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;

import java.util.List;

public class DeselectAttributeFix extends AbstractDefaultFixCreator {
    public static final String NAME = "Remove Column";
    public static final QualityFixType KEY = QualityFixType.DESELECT_ATTRIBUTE;
    public static final String DESCRIPTION = "The Attributes with the quality issue will be deselected";
    private List<String> attributeNames;

    public DeselectAttributeFix(List<String> attributeNames) {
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
        // The filter is built from the whole attributeNames list, not only its first entry, so
        // every listed column is handled by this single operator.
        return addSingleProcessingOperator(process,
                createSubsetOperator(
                        AttributeFilter.class,
                        attributeNames,
                        true,
                        true),
                previousOutputPort);
    }

    /**
     * Leaves attributeNames null; set it with setAttributeNames before updateProcess builds the
     * operator.
     */
    public DeselectAttributeFix() {
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }
}
