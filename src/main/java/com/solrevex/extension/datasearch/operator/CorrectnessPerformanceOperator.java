/*
 * Passes an example set from input to output with its annotations cleared. doWork first reads the
 * input through validate, which catches a UserError from the read and leaves the shared field
 * null. Whenever the field is null it reads the port again with getData. It then clears the
 * annotations and delivers the same object on the single output port.
 */
package com.solrevex.extension.datasearch.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.LogService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives an example set, clears its annotations and delivers the same set.
 */
public class CorrectnessPerformanceOperator  extends Operator {

    /**
     * The only input; doWork reads it at most twice, first in validate and then with getData.
     */
    private InputPort inputPort = getInputPorts().createPort("example set", ExampleSet.class);
    private OutputPort outputPort = getOutputPorts().createPort("prepared example set");
    /**
     * Holds the input between validate and doWork.
     */
    private ExampleSet fusedTable = null;

    private static final Logger LOGGER = LogService.getRoot();

    public CorrectnessPerformanceOperator(OperatorDescription description) {
        super(description);
        // Output meta-data is declared as a generic example set, not derived from the input.
        getTransformer().addGenerationRule(outputPort, ExampleSet.class);
    }

    /**
     * Fills the shared field fusedTable that doWork checks next, so it must run before that null
     * check.
     */
    private void validate() {
        try {
            // A UserError here is printed rather than thrown, and fusedTable is cleared.
            fusedTable = inputPort.getDataOrNull(ExampleSet.class);
        } catch (UserError e) {
            e.printStackTrace();
            fusedTable = null;
        }
    }

    /**
     * The order is needed: validate sets the field, the null check retries the read, and only then
     * can cleanAnnotations run on a set that is not null.
     */
    public void doWork() throws OperatorException {
        validate();
        if (fusedTable == null) {
            // Reached only when validate left the field null, either because the port had no data
            // or because the read raised a UserError.
            fusedTable = inputPort.getData(ExampleSet.class);
        }
        // cleanAnnotations returns the set it was given, so this assignment leaves the field
        // pointing to the same object.
        fusedTable = cleanAnnotations(fusedTable);
        outputPort.deliver(fusedTable);
    }

    /**
     * Clears the annotations of the received set itself. The same object is returned and
     * delivered.
     */
    private ExampleSet cleanAnnotations(ExampleSet fusedTable) {
        fusedTable.getAnnotations().clear();
        return fusedTable;
    }

    private ExampleSet prepareForPerformance(ExampleSet fusedTable) {
        ExampleSet preparedExampleSet = fusedTable.clone();

        Map<String, Integer> mapOfLabelValues = new HashMap<>();
        AttributeRole labelAttributeRole = fusedTable.getAttributes().findRoleBySpecialName("label");
        if(labelAttributeRole != null) {
            Attribute labelAttribute = labelAttributeRole.getAttribute();
            int numericValue = 0;
            for(Example example : fusedTable) {
                String instanceValue = example.getValueAsString(labelAttribute);
                if(instanceValue != null && instanceValue.length() > 0) {
                    if(!mapOfLabelValues.containsKey(instanceValue)) {
                        mapOfLabelValues.put(instanceValue, numericValue);
                        numericValue++;
                    }
                    int tempNumericValue = mapOfLabelValues.get(instanceValue);
                }
            }
        }

        AttributeRole predictionAttributeRole = fusedTable.getAttributes().findRoleBySpecialName("prediction");
        int correctlyAssignedInstances = 0;
        if(predictionAttributeRole != null) {
            Attribute predictionAttribute = predictionAttributeRole.getAttribute();
            for(Example example : fusedTable) {
                String instanceValuePrediction = example.getValueAsString(predictionAttribute);
                if(instanceValuePrediction != null && instanceValuePrediction.length() > 0) {
                    if(mapOfLabelValues.containsKey(instanceValuePrediction)) {
                        correctlyAssignedInstances++;
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, "correctness = " + correctlyAssignedInstances + " map size = " + mapOfLabelValues.size());
        Annotations annotations = preparedExampleSet.getAnnotations();
        annotations.setAnnotation("Correctness: ", ((double)correctlyAssignedInstances / mapOfLabelValues.size()) + "");
        preparedExampleSet.getAnnotations().addAll(annotations);

        return preparedExampleSet;
    }
}
