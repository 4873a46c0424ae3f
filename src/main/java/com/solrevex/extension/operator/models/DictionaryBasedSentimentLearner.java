/*
 * Builds a DictionaryBasedSentimentModel from an example set in which one nominal attribute holds
 * words and one numerical attribute holds their sentiment values. The two attributes are chosen
 * through parameters whose types limit the selectable attributes to those kinds. doWork resolves
 * them by name, has the model learn from every example, and emits the model while passing the
 * example set through unchanged.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.tools.Ontology;

import java.util.List;

public class DictionaryBasedSentimentLearner extends Operator {

    public InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
    public OutputPort modOutput = getOutputPorts().createPort("mod");
    public OutputPort exaOutput = getOutputPorts().createPassThroughPort("ori");

    /**
     * These strings serve both as parameter keys and as the descriptions shown for them, since
     * getParameterTypes passes each one twice.
     */
    public final String PARAMETER_KEY_ATT = "Key Attribute";
    public final String PARAMETER_VALUE_ATT = "Value Attribute";

    public DictionaryBasedSentimentLearner(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(exaInput, exaOutput);
        // Design-time metadata for the model port comes only from the model class, because its
        // contents depend on the data.
        getTransformer().addGenerationRule(modOutput, DictionaryBasedSentimentModel.class);
    }

    @Override
    public void doWork() throws OperatorException {

        ExampleSet exa = exaInput.getData(ExampleSet.class);
        DictionaryBasedSentimentModel model = new DictionaryBasedSentimentModel();
        Attribute Key = exa.getAttributes().get(getParameterAsString(PARAMETER_KEY_ATT));
        Attribute Value = exa.getAttributes().get(getParameterAsString(PARAMETER_VALUE_ATT));
        // When a word appears in several examples, the model keeps the value from the last one.
        model.learn(exa, Key,Value);

        modOutput.deliver(model);
        exaOutput.deliver(exa);
    }

    @Override
    public List<ParameterType> getParameterTypes(){
        List<ParameterType> types = super.getParameterTypes();

        // Ontology.NUMERICAL restricts the value attribute to numeric attributes of the example
        // set on exaInput.
        types.add(new ParameterTypeAttribute(PARAMETER_VALUE_ATT, PARAMETER_VALUE_ATT,
                exaInput, false,false, Ontology.NUMERICAL));

        // Ontology.NOMINAL restricts the key attribute to nominal attributes, whose values become
        // the dictionary words.
        types.add(new ParameterTypeAttribute(PARAMETER_KEY_ATT, PARAMETER_KEY_ATT,
                exaInput, false, false, Ontology.NOMINAL));

        return types;
    }
}
