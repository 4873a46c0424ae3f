package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the input into one example set per distinct value of the group-by attribute and delivers
 * them as a collection, alongside the unchanged input on "ori".
 */
public class GroupIntoCollection extends Operator {

    public static final String PARAMETER_GROUP_BY = "group_by_attribute";
    private InputPort exampleSetInput = getInputPorts().createPort("exa", ExampleSet.class);
    private OutputPort collectionOutput = getOutputPorts().createPort("col");
    private OutputPort exampleSetOutput = getOutputPorts().createPort("ori");

    public GroupIntoCollection(OperatorDescription description) {
        super(description);

        // Makes process setup flag a group-by attribute that is absent from the incoming meta
        // data.
        exampleSetInput.addPrecondition(new AttributeSetPrecondition(exampleSetInput, AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_GROUP_BY})));

        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);

        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                MetaData md = exampleSetInput.getMetaData();
                // Each group keeps every input attribute, so the input meta data describes the
                // collection elements.
                collectionOutput.deliverMD(new CollectionMetaData(md));
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {

        // Retrieve the example set and the parameter value from the input ports and the parameter
        ExampleSet input = exampleSetInput.getData(ExampleSet.class);
        String groupByAttributeName = getParameterAsString(PARAMETER_GROUP_BY);

        // Look up the group by attribute in the input example set
        Attribute groupByAttribute = input.getAttributes().get(groupByAttributeName);
        if (groupByAttribute == null) {
            throw new OperatorException("The group-by attribute '" + groupByAttributeName + "' is not present in the input example set.");
        }

        // Initialize the HashMap that hold all ExampleSetBuilder
        HashMap<String, ExampleSetBuilder> exampleSetBuilderMap = new HashMap<>();

        List<Attribute> listOfNewAtt = new ArrayList<>();
        List<Attribute> listOfOldAtt = new ArrayList<>();

        // Iterate over all attributes and assign them to the list
        // One side is for the new attributes that will be part of the ExampleSetBuilder
        // The other side is for binding that example set to the previous one and
        // act as an index
        Iterator<Attribute> attributeIterator = input.getAttributes().allAttributes();
        // Both lists are filled in the same order, so position i in a row matches
        // listOfNewAtt.get(i) in the builder.
        while (attributeIterator.hasNext()) {
            Attribute currentAtt = attributeIterator.next();
            // Builders get the clones, while values are read from the input through the originals.
            listOfNewAtt.add(currentAtt.clone());
            listOfOldAtt.add(currentAtt);
        }

        // Iterate the examples and collect data for the creation of the ExampleSetBuilder
        // Last thing to do is add the data to the ExampleSetBuilder
        for (Example example : input) {
            // Retrieve the current group by attribute value
            String currentGroubByValue = example.getValueAsString(groupByAttribute);

            // Check if the value has an entry in the HashMap
            if (!exampleSetBuilderMap.containsKey(currentGroubByValue)) {
                // A builder is created the first time a group value is seen, and every builder
                // gets the full attribute list.
                exampleSetBuilderMap.put(currentGroubByValue, ExampleSets.from(listOfNewAtt));
            }

            // To insert data to an ExampleSetBuilder a double array has to be created
            // This array will hold all the values of one example
            double[] row = new double[listOfNewAtt.size()];

            int counter = 0;
            for (Attribute att : listOfOldAtt) {
                // This copies the raw double of each value, not its string form.
                row[counter] = example.getValue(att);
                counter++;
            }

            // Add the example to the builder of its group
            exampleSetBuilderMap.get(currentGroubByValue).addRow(row);
        }

        // Build each group's example set and save it to the IOObjectCollection
        IOObjectCollection<ExampleSet> result = new IOObjectCollection<>();
        // HashMap iteration order is unspecified, so the groups are not in order of first
        // appearance. An empty input gives an empty collection.
        for (ExampleSetBuilder builder : exampleSetBuilderMap.values()) {
            ExampleSet currentExampleSet = builder.build();
            result.add(currentExampleSet);
        }

        // Deliver output
        collectionOutput.deliver(result);
        exampleSetOutput.deliver(input);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeAttribute(PARAMETER_GROUP_BY, "The attribute for which the group by operation should be performed.", exampleSetInput,false,false));
        return types;
    }
}
