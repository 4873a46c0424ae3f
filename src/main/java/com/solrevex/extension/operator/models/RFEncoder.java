package com.solrevex.extension.operator.models;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.toolbox_utility.ParameterReplacementProcessXMLFilter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.MDReal;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.List;

/**
 * This operator encodes an {@link ExampleSet} with help of a {@link RFEncodingModel} learned from a
 * {@link ConfigurableRandomForestModel}.
 */
public class RFEncoder extends Operator {

    /**
     * InputPort for the {@link ExampleSet}.
     */
    private InputPort exampleSetInput = getInputPorts().createPort("exa", ExampleSet.class);

    /**
     * InputPort for the {@link ConfigurableRandomForestModel}.
     */
    private InputPort modelInput = getInputPorts().createPort("mod", ConfigurableRandomForestModel.class);

    /**
     * OutputPort for the {@link ExampleSet}.
     */
    private OutputPort exampleSetOutput = getOutputPorts().createPort("exa");

    /**
     * OutputPort for the {@link ConfigurableRandomForestModel}.
     */
    private OutputPort modOutput = getOutputPorts().createPassThroughPort("mod");

    /**
     * OutputPort for the {@link RFEncodingModel}.
     */
    private OutputPort preOutput = getOutputPorts().createPort("pre");

    /**
     * Definition of the parameter's keys.
     */
    public static final String PARAMETER_REMOVE_ORIG = "remove_original_attributes";

    // Maps the old parameter name to the current key
    static {
        // Lets processes that use the old name "remove original attributes" load under the current
        // key.
        ParameterReplacementProcessXMLFilter.registerReplacement(RFEncoder.class, "remove original attributes", PARAMETER_REMOVE_ORIG);
    }

    /**
     * Constructor for the RFEncoder.
     */
    public RFEncoder(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(modelInput, modOutput);
        // Announces an RFEncodingModel on the "pre" port before execution.
        getTransformer().addGenerationRule(preOutput, RFEncodingModel.class);
        getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                // The metadata always announces exactly three real attributes, score_1 to score_3,
                // with mean 0, whatever forest is connected.
                int n_models = 3;
                // This mirrors the remove flag, so the announced regular attributes match what
                // apply keeps.
                if (getParameterAsBoolean(PARAMETER_REMOVE_ORIG)) {
                    metaData.clearRegular();
                }
                for (int i = 1; i <= n_models; i++) {
                    AttributeMetaData rfAMD = new AttributeMetaData("score_" + i, Ontology.REAL);
                    rfAMD.setMean(new MDReal(0.0));
                    metaData.addAttribute(rfAMD);
                }
                return metaData;
            }
        });
    }

    /**
     * The work function of each {@link RFEncoder}.
     */
    @Override
    public void doWork() throws OperatorException {

        // Retrieve data from input ports.
        ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
        ConfigurableRandomForestModel RFModel = this.modelInput.getData(ConfigurableRandomForestModel.class);

        // Create the preprocessing model with the flag for removal of original attributes.
        RFEncodingModel preModel = new RFEncodingModel(exampleSet);
        // The flag must be set before apply; the parameter defaults to true.
        preModel.setRemoveOriginal(this.getParameterAsBoolean(PARAMETER_REMOVE_ORIG));

        // Learn the preprocessing model from the random forest
        preModel.learn(RFModel);

        //Deliver output
        this.modOutput.deliver(RFModel);
        this.preOutput.deliver(preModel);
        // The output set comes from applying the freshly learned model to the input set.
        this.exampleSetOutput.deliver(preModel.apply(exampleSet));

    }

    /**
     * Returns the parameters of the {@link RFEncoder}.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The default true is the same value the metadata rule reads when it clears regular
        // attributes.
        types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_ORIG, "Remove original attributes.", true, false));
        return types;
    }
}
