/*
 * Wires a prediction model, a training table and a test table into one of four local
 * interpretation algorithms, selected by the "algorithm" parameter, and delivers its results.
 * Design-time rules registered in the constructor predict the metadata of each output port before
 * any data flows. At run time, doWork rejects labels with more than two nominal values. It then
 * builds the chosen algorithm, gives it the random generator and sample size, checks its
 * capability and calculates. Finally it reads the global weights, the per-attribute details and
 * the explained test table, and sends the model on unchanged.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.interpretation.algorithm.ExplainPredictionsWrapper;
import com.solrevex.extension.interpretation.algorithm.KernelSHAP;
import com.solrevex.extension.interpretation.algorithm.LIME;
import com.solrevex.extension.interpretation.algorithm.LocalInterpretationAlgorithm;
import com.solrevex.extension.interpretation.algorithm.Shapley;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.List;

public class GenerateInterpretation extends Operator {
    // Ports
    InputPort modelInput = getInputPorts().createPort("mod", PredictionModel.class);
    InputPort trainingInput = getInputPorts().createPort("training", ExampleSet.class);
    InputPort testInput = getInputPorts().createPort("test", ExampleSet.class);
    /**
     * The three created output ports carry the example set, the detailed importances and the
     * global weights; the pass-through model port hands on the input model.
     */
    OutputPort exaOuput = getOutputPorts().createPort("example set");
    OutputPort importancesOutput = getOutputPorts().createPort("importance");
    OutputPort globalWeightsPort = getOutputPorts().createPort("global weights");
    OutputPort modelOutput = getOutputPorts().createPassThroughPort("model");

    public static final String PARAMETER_ALGORITHM = "algorithm";
    /**
     * The order matters: getParameterTypes uses index 3 as the default, which selects "Shapley".
     * Each string must also match a case label in doWork's switch, or the default branch throws.
     */
    private String[] supportedAlgorithms = new String[]{
            "Explain Predictions", "KernelSHAP", "LIME", "Shapley"};
    public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

    public GenerateInterpretation(OperatorDescription description) {
        super(description);
        try {
            // Global weights are declared as a newly generated AttributeWeights object, and the
            // model metadata is copied straight from input to output.
            getTransformer().addGenerationRule(globalWeightsPort, AttributeWeights.class);
            getTransformer().addPassThroughRule(modelInput, modelOutput);
            // The importance table always has the same three-column schema, whatever the inputs
            // are.
            getTransformer().addRule(() -> {
                ExampleSetMetaData emd = new ExampleSetMetaData();
                emd.addAttribute(new AttributeMetaData("Row No", Ontology.INTEGER));
                emd.addAttribute(new AttributeMetaData("Name", Ontology.POLYNOMINAL));
                emd.addAttribute(new AttributeMetaData("Importance", Ontology.REAL));
                importancesOutput.deliverMD(emd);
            });
            getTransformer().addRule(
                    () -> {
                        // The explained example set is predicted as the test set's metadata plus
                        // one polynominal interpretation column, which also carries the
                        // interpretation role.
                        ExampleSetMetaData emd = null;

                        try {
                            emd = testInput.getMetaData(ExampleSetMetaData.class);
                            AttributeMetaData interpretationAtt = new AttributeMetaData(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME, Ontology.POLYNOMINAL);
                            interpretationAtt.setRole(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME);
                            emd.addAttribute(interpretationAtt);
                        } catch (IncompatibleMDClassException e1) {
                            // If the test port holds no example set metadata, an empty schema is
                            // delivered instead of none.
                            emd = new ExampleSetMetaData();
                        }
                        exaOuput.deliverMD(emd);
                    }
            );
        } catch (NullPointerException ignored) {
            // ignore for now
        }
    }

    public void doWork() throws OperatorException {
        Table trainingTable = trainingInput.getData(IOTable.class).getTable();
        Table testingTable = testInput.getData(IOTable.class).getTable();
        PredictionModel predictionModel = modelInput.getData(PredictionModel.class);

        // Numeric and two-valued nominal labels pass. A nominal label whose mapping has three
        // entries, such as {a, b, c}, gives size 3 > 2 and stops with a UserError naming the
        // label.
        if (predictionModel.getLabel().isNominal() && predictionModel.getLabel().getMapping().size() > 2) {
            throw new UserError(this, "interpretation.LabelisPolynominal", predictionModel.getLabel().getName());
        }

        LocalInterpretationAlgorithm localInterpretationAlgorithm = null;
        // Every branch passes the same concurrency context, operator, tables and model, so the
        // algorithms differ only in their class and, for LIME, in the extra settings.
        switch (getParameterAsString("algorithm")) {
            case "Shapley":
                localInterpretationAlgorithm = new Shapley(Resources.getConcurrencyContext(this), this, trainingTable, testingTable, predictionModel);
                break;
            case "LIME":
                // LIME is the only algorithm that gets further settings here: resampling per
                // iteration, the explanation learner and the locality. These come from the
                // parameters that LIME.getListOfParameters adds.
                localInterpretationAlgorithm = new LIME(Resources.getConcurrencyContext(this), this, trainingTable, testingTable, predictionModel);
                ((LIME) localInterpretationAlgorithm).setRedrawEachIteration(getParameterAsBoolean("redraw_local_samples"));
                ((LIME) localInterpretationAlgorithm).setUsedAlgorithm(getParameterAsString("explanation_algorithm"));
                ((LIME) localInterpretationAlgorithm).setLocality(getParameterAsDouble("locality"));
                break;
            case "KernelSHAP":
                localInterpretationAlgorithm = new KernelSHAP(Resources.getConcurrencyContext(this), this, trainingTable, testingTable, predictionModel);
                break;
            case "Explain Predictions":
                localInterpretationAlgorithm = new ExplainPredictionsWrapper(Resources.getConcurrencyContext(this), this, trainingTable, testingTable, predictionModel);
                break;

            default:
                // This is reached only if the parameter value matches none of the four case
                // labels.
                throw new OperatorException("Not yet implemented");
        }

        // give generic parameters to local interpretation algorithm
        localInterpretationAlgorithm.setRandomGenerator(RandomGenerator.getRandomGenerator(this));
        // The generic settings are applied after construction but before calculate, so the
        // calculation runs with them.
        localInterpretationAlgorithm.setLocalSampleSize(getParameterAsInt(PARAMETER_SAMPLE_SIZE));



        // now calculate everything.
        localInterpretationAlgorithm.checkCapability(this, predictionModel, trainingTable);
        // The capability check runs against the training table before calculation, so an
        // unsuitable model or data fails before any sampling work.
        localInterpretationAlgorithm.calculate(trainingTable, testingTable);

        // grab outputs
        AttributeWeights weights = localInterpretationAlgorithm.getGlobalWeights();
        localInterpretationAlgorithm.getExplainPredictionsIOObject();
        // These getters are read only after calculate, which fills them.
        IOTable detailedWeights = localInterpretationAlgorithm.getInterpretationDetails();
        IOTable explainedTable = localInterpretationAlgorithm.getExplainedTable();

        // deliver
        globalWeightsPort.deliver(weights);
        importancesOutput.deliver(detailedWeights);
        exaOuput.deliver(explainedTable);
        // The model is delivered as it was received, so later operators can still apply it.
        modelOutput.deliver(predictionModel);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        ParameterTypeCategory algorithms = new ParameterTypeCategory(PARAMETER_ALGORITHM, "which algorithm to take",
                supportedAlgorithms, 3, false);
        // Default index 3 preselects "Shapley", and the false argument stops users from typing
        // values outside the list.
        types.add(algorithms);

        // Accepts any value from 1 to Integer.MAX_VALUE and defaults to 100.
        types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE, 100));

        // shapley
        List<ParameterType> shapleyParameters = Shapley.getListOfParameters();
        types.addAll(shapleyParameters);
        // Shapley's parameters are shown only while the algorithm equals "Shapley". LIME's
        // parameters follow the same rule for "LIME".
        for (ParameterType t : shapleyParameters) {
            t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "Shapley"));
        }

        // lime
        List<ParameterType> limeParameters = LIME.getListOfParameters();
        types.addAll(limeParameters);
        for (ParameterType t : limeParameters) {
            t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "LIME"));
        }

        // add the other parameters and return.
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        // The random generator parameters are added without a condition, so they stay visible for
        // every algorithm.
        return types;

    }

}
