/*
 * Adds to an example set one integer attribute holding, for each example, the Levenshtein edit
 * distance between the string values of two attributes chosen by parameters. The constructor sets
 * up the design-time checks and meta data: both chosen attributes must exist, "ori" passes the
 * input through, and "out" gains a distance attribute under the same name that doWork later
 * creates. doWork first delivers a clone of the input on "ori". It then looks up both attributes,
 * appends the new column and fills it example by example.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LevenshteinDistanceOperator extends Operator {

    private InputPort inputPort = getInputPorts().createPort("exa", ExampleSet.class);
    private OutputPort outputPort = getOutputPorts().createPort("out");
    private OutputPort oriPort = getOutputPorts().createPort("ori");

    /**
     * These are the parameter keys. getParameterTypes offers both as attribute pickers on the
     * input port, and both doWork and the meta-data rule read them by these keys.
     */
    public static final String PARAMETER_TYPE_FIRST_ATT = "first_attribute_for_distance_calculation";
    public static final String PARAMETER_TYPE_SECOND_ATT = "second_attribute_for_distance_calculation";

    static {
        // Pairs each spaced label with its parameter key in ParameterReplacementProcessXMLFilter;
        // this runs once, when the class is loaded.
        ParameterReplacementProcessXMLFilter.registerReplacement(LevenshteinDistanceOperator.class,
                "First Attribute for Distance Calculation", PARAMETER_TYPE_FIRST_ATT);
        ParameterReplacementProcessXMLFilter.registerReplacement(LevenshteinDistanceOperator.class,
                "Second Attribute for Distance Calculation", PARAMETER_TYPE_SECOND_ATT);
    }

    public LevenshteinDistanceOperator(OperatorDescription description) {
        super(description);

        // Each precondition checks the input meta data for the attribute named by one of the two
        // parameters, so a missing one is reported before the process runs.
        inputPort.addPrecondition(new AttributeSetPrecondition(inputPort, AttributeSetPrecondition
                .getAttributesByParameter(this, new String[] {PARAMETER_TYPE_FIRST_ATT}),
                new String[0]
        ));
        inputPort.addPrecondition(new AttributeSetPrecondition(inputPort, AttributeSetPrecondition
                .getAttributesByParameter(this, new String[] {PARAMETER_TYPE_SECOND_ATT}),
                new String[0]
        ));

        getTransformer().addPassThroughRule(inputPort, oriPort);
        getTransformer().addRule(new ExampleSetPassThroughRule(inputPort, outputPort, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData emd) throws UndefinedParameterError {
                // The name built here must match distanceAttributeName in doWork, or the
                // design-time meta data would name a column that the delivered data lacks.
                emd.addAttribute(new AttributeMetaData("Distance_" + getParameterAsString(PARAMETER_TYPE_FIRST_ATT) + "_" +
                        getParameterAsString(PARAMETER_TYPE_SECOND_ATT), Ontology.INTEGER));
                return emd;
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet exampleSet = inputPort.getData(ExampleSet.class);

        Attributes attributes = exampleSet.getAttributes();

        // The clone goes out on "ori" before the distance attribute is added to this set's
        // Attributes, and also before either attribute lookup below can throw.
        oriPort.deliver(exampleSet.clone());

        String firstParameterName = getParameterAsString(PARAMETER_TYPE_FIRST_ATT);
        Attribute firstAttribute = exampleSet.getAttributes().get(firstParameterName);

        // The empty third argument adds no detail, so only the parameter key identifies which
        // attribute is missing.
        if (firstAttribute == null) {
            throw new AttributeNotFoundError(this, PARAMETER_TYPE_FIRST_ATT, "");
        }

        String secondParameterName = getParameterAsString(PARAMETER_TYPE_SECOND_ATT);
        Attribute secondAttribute = exampleSet.getAttributes().get(secondParameterName);

        if (secondAttribute == null) {
            throw new AttributeNotFoundError(this, PARAMETER_TYPE_SECOND_ATT, "");
        }

        // For example, attributes "name" and "alias" give a column named "Distance_name_alias".
        String distanceAttributeName = "Distance_" + firstParameterName + "_" + secondParameterName;
        Attribute distanceAttribute = AttributeFactory.createAttribute(distanceAttributeName, Ontology.INTEGER);
        // The attribute is first added to the underlying example table, which gives it storage,
        // and is then registered as regular so it appears in this set's view.
        exampleSet.getExampleTable().addAttribute(distanceAttribute);
        attributes.addRegular(distanceAttribute);

        for (Example e : exampleSet) {
            String firstValue = e.getValueAsString(firstAttribute);
            String secondValue = e.getValueAsString(secondAttribute);
            // Values are compared in their string form, so numbers are compared as text; for
            // example "kitten" and "sitting" give 3 (two substitutions and one insertion).
            int distance = StringUtils.getLevenshteinDistance(firstValue, secondValue);
            e.setValue(distanceAttribute, distance);
        }

        // The same set, now carrying the distance column, goes out on "out".
        outputPort.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_TYPE_FIRST_ATT, "First Attribute", inputPort));
        types.add(new ParameterTypeAttribute(PARAMETER_TYPE_SECOND_ATT, "Second Attribute", inputPort));
        return types;
    }
}
