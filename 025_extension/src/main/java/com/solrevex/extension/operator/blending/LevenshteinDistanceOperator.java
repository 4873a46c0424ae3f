/*
 * Adds one integer attribute per example holding the Levenshtein edit distance between the string
 * values of two user-chosen attributes. The constructor's meta data rules promise two outputs:
 * "ori" mirrors the input, and "out" gains the distance attribute. doWork resolves both attributes
 * from the parameters, then fills the new column row by row. The column name is built the same way
 * in the meta data rule and in doWork, so the two must be kept in sync when either changes.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LevenshteinDistanceOperator extends Operator {

    /**
     * Single example set input; both outputs are fed from it, "ori" with a clone taken before any
     * change and "out" with the extended set.
     */
    private InputPort inputPort = getInputPorts().createPort("exa", ExampleSet.class);
    private OutputPort outputPort = getOutputPorts().createPort("out");
    private OutputPort oriPort = getOutputPorts().createPort("ori");

    public static final String PARAMETER_TYPE_FIRST_ATT = "First Attribute for Distance Calculation";
    public static final String PARAMETER_TYPE_SECOND_ATT = "Second Attribute for Distance Calculation";

    /**
     * Selector bound to the input port and limited to real-valued attributes; it is used only
     * inside the meta data rule.
     */
    private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, inputPort, new int[]{Ontology.REAL});

    public LevenshteinDistanceOperator(OperatorDescription description) {
        super(description);

        getTransformer().addPassThroughRule(inputPort, oriPort);

        // The attribute announced here must carry the same name and type as the one created in
        // doWork, for example first "name" and second "alias" give the integer attribute
        // "Distance_name_alias".
        getTransformer().addRule(new ExampleSetPassThroughRule(inputPort, outputPort, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                attributeSelector.getMetaDataSubset(metaData, false);
                // The distance attribute is added to the table in doWork, so it is announced in the meta data too
                metaData.addAttribute(new AttributeMetaData("Distance_" + getParameterAsString(PARAMETER_TYPE_FIRST_ATT) + "_" + getParameterAsString(PARAMETER_TYPE_SECOND_ATT),Ontology.INTEGER));
                return metaData;
            }
        });
    }

    public void doWork() throws OperatorException {

        ExampleSet exampleSet = inputPort.getData(ExampleSet.class);
        Attributes attributes = exampleSet.getAttributes();

        // The clone is delivered before the distance attribute is added to the attribute set, so
        // "ori" does not list the new column.
        oriPort.deliver((ExampleSet) exampleSet.clone());

        String firstParameterName = getParameterAsString(PARAMETER_TYPE_FIRST_ATT);
        // An unset parameter is reported as a missing attribute with an empty name rather than
        // failing later in the lookup.
        if(firstParameterName == null) {
            throw new AttributeNotFoundError(this,PARAMETER_TYPE_FIRST_ATT,"");
        }

        // Lookup goes by the exact name from the parameter; a name absent from the input set
        // raises the error below.
        Attribute firstAttribute = exampleSet.getAttributes().get(firstParameterName);
        if(firstAttribute == null) {
            throw new AttributeNotFoundError(this,PARAMETER_TYPE_FIRST_ATT,firstParameterName);
        }

        String secondParameterName = getParameterAsString(PARAMETER_TYPE_SECOND_ATT);
        if(secondParameterName == null) {
            throw new AttributeNotFoundError(this,PARAMETER_TYPE_SECOND_ATT,"");
        }

        Attribute secondAttribute = exampleSet.getAttributes().get(secondParameterName);
        if(secondAttribute == null) {
            throw new AttributeNotFoundError(this,PARAMETER_TYPE_SECOND_ATT,secondParameterName);
        }

        // Same naming rule as the meta data rule: "Distance_" + first name + "_" + second name.
        String distanceAttributeName = "Distance_" + firstParameterName + "_" + secondParameterName;

        // The attribute must be registered both in the underlying example table, which holds the
        // column storage, and in the attribute set, so that examples can store values in it and it
        // shows as a regular attribute.
        Attribute distanceAttribute = AttributeFactory.createAttribute(distanceAttributeName, Ontology.INTEGER);
        exampleSet.getExampleTable().addAttribute(distanceAttribute);
        attributes.addRegular(distanceAttribute);

        // Each example is compared on its string form, so numeric or date values are compared as
        // text too; for example "kitten" and "sitting" give 3 (two substitutions and one
        // insertion).
        for(Example e : exampleSet) {
            String firstValue = e.getValueAsString(firstAttribute);
            String secondValue = e.getValueAsString(secondAttribute);

            // StringUtils from commons-lang throws IllegalArgumentException if either argument is
            // null.
            int distance = StringUtils.getLevenshteinDistance(firstValue, secondValue);

            e.setValue(distanceAttribute,distance);
        }

        outputPort.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Both parameters are attribute pickers tied to the input port, so their choices come from
        // the incoming meta data.
        types.add(new ParameterTypeAttribute(PARAMETER_TYPE_FIRST_ATT,"First Attribute",inputPort));
        types.add(new ParameterTypeAttribute(PARAMETER_TYPE_SECOND_ATT,"Second Attribute",inputPort));

        return types;
    }
}
