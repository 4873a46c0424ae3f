package com.elnoza.operator.statistics.descriptive.matrix;

import com.elnoza.operator.statistics.tools.NumericalMatrixGenerationRule;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Computes a matrix over the numerical regular attributes of an example set: the values form a matrix with one row
 * per example and one column per attribute, and the subclass turns it into the result matrix.
 */
public abstract class AbstractMatrixBasedOperator extends Operator {

    private final InputPort exampleSetInput = getInputPorts().createPort("example set");
    private final OutputPort matrixOutput = getOutputPorts().createPort("matrix");
    private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

    public AbstractMatrixBasedOperator(OperatorDescription description) {
        super(description);
        exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput, Ontology.NUMERICAL));
        getTransformer().addRule(new NumericalMatrixGenerationRule(exampleSetInput, matrixOutput));
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
    }

    protected InputPort getExampleSetInput() {
        return exampleSetInput;
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
        List<Attribute> attributes = numericalAttributes(exampleSet);
        double[][] values = new double[exampleSet.size()][attributes.size()];
        for (int row = 0; row < values.length; row++) {
            for (int column = 0; column < attributes.size(); column++) {
                values[row][column] = exampleSet.getExample(row).getValue(attributes.get(column));
            }
        }
        matrixOutput.deliver(computeMatrix(new Array2DRowRealMatrix(values, false), exampleSet));
        exampleSetOutput.deliver(exampleSet);
    }

    /**
     * @param matrix     the values: one row per example, one column per numerical regular attribute
     * @param exampleSet the input example set
     */
    protected abstract NumericalMatrix computeMatrix(RealMatrix matrix, ExampleSet exampleSet) throws UserError, UndefinedParameterError;

    /** A square matrix over the numerical regular attributes of the example set. */
    protected NumericalMatrix createNumericalMatrix(String name, ExampleSet exampleSet, double[][] matrix) {
        List<String> names = new ArrayList<>();
        for (Attribute attribute : numericalAttributes(exampleSet)) {
            names.add(attribute.getName());
        }
        return new NumericalMatrix(name, names.toArray(new String[0]), matrix, true);
    }

    private static List<Attribute> numericalAttributes(ExampleSet exampleSet) {
        List<Attribute> attributes = new ArrayList<>();
        for (Attribute attribute : exampleSet.getAttributes()) {
            if (attribute.isNumerical()) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }
}
