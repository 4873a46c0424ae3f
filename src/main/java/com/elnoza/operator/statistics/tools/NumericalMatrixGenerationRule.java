/*
 * Metadata rule that announces the matrix an operator will output from its input example set. It
 * collects the names of the numerical regular attributes and delivers matrix metadata with them at
 * the matrix port. When the input holds no example set metadata, it still delivers matrix
 * metadata, built without names.
 */
package com.elnoza.operator.statistics.tools;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Announces a numerical matrix over the numerical regular attributes of the input example set.
 */
public class NumericalMatrixGenerationRule implements MDTransformationRule {

    private final InputPort exampleSetInput;
    private final OutputPort matrixOutput;

    public NumericalMatrixGenerationRule(InputPort exampleSetInput, OutputPort matrixOutput) {
        this.exampleSetInput = exampleSetInput;
        this.matrixOutput = matrixOutput;
    }

    @Override
    public void transformMD() {
        MetaData metaData = exampleSetInput.getMetaData();
        if (metaData instanceof ExampleSetMetaData) {
            ExampleSetMetaData exampleSetMetaData = (ExampleSetMetaData) metaData;
            List<String> names = new ArrayList<>();
            for (AttributeMetaData attribute : exampleSetMetaData.getAllAttributes()) {
                // Special attributes are skipped even when numerical, so the names match the
                // regular numerical columns only.
                if (!attribute.isSpecial() && attribute.isNumerical()) {
                    names.add(attribute.getName());
                }
            }
            // Passes the input's attribute set relation on with the names.
            matrixOutput.deliverMD(new NumericalMatrixMetaData(names.toArray(new String[0]), exampleSetMetaData.getAttributeSetRelation()));
        } else {
            // Also reached when no metadata has arrived yet, so the output port always gets matrix
            // metadata.
            matrixOutput.deliverMD(new NumericalMatrixMetaData());
        }
    }
}
