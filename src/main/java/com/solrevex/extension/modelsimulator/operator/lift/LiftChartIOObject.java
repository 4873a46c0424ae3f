package com.solrevex.extension.modelsimulator.operator.lift;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.storage.hdf5.ExampleSetJsonDeserializer;
import com.solrevex.storage.hdf5.ExampleSetJsonSerializer;

/**
 * IOObject holding a bar line combination chart showing lift analysis for one class.
 *
 */
public class LiftChartIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

    private static final long serialVersionUID = -5542461763429916126L;

    /**
     * The test data used to generate the information that is shown in the chart.
     */
    @JsonSerialize(using = ExampleSetJsonSerializer.class)
    @JsonDeserialize(using = ExampleSetJsonDeserializer.class)
    private ExampleSet testData;

    /**
     * The target class for which the lift chart is created.
     */
    private String targetClass;

    /**
     * Only for the JSON deserializer.
     */
    private LiftChartIOObject() {
    }

    /**
     * Only the inputs are kept; a LiftChart can be built from exactly these two values.
     */
    LiftChartIOObject(ExampleSet testData, String targetClass) {
        this.testData = testData;
        this.targetClass = targetClass;
    }

    public ExampleSet getTestData() {
        return testData;
    }

    public String getTargetClass() {
        return targetClass;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Lift chart for: " + targetClass + ".\n\n");
        builder.append("Test data:\n");
        builder.append(testData.toResultString());
        return builder.toString();
    }

}
