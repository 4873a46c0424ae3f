/*
 * Explains a prediction model's test-set predictions by running the Model Simulator's Explain
 * Predictions operator inside a small nested process, then exposing its outputs through the local
 * interpretation interface. calculate builds and runs the process and stores the four results in
 * fields. The getters only read those fields, so they return null or fail until calculate has run.
 * getExplainedTable also changes the stored explained table in place by merging two of its columns
 * into one nominal interpretation column.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.Process;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsOperator;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

/**
 * This is a wrapper for the regular Explain Predictions operator from the Model Simulator.
 *
 */
public class ExplainPredictionsWrapper extends LocalInterpretationAlgorithm {
    /**
     * Each of these four fields is filled by calculate from one output port of the inner operator,
     * in port order 0 to 3. Until then all are null.
     */
    private ExplainPredictionsIOObject explainPredictionsIOObject;
    private AttributeWeights globalWeights;
    private ExampleSet importances;
    private ExampleSet explainedTable;


    public ExplainPredictionsWrapper(ConcurrencyContext concurrencyContext, Operator callingOperator,
                                     Table trainingTable, Table testingTable, PredictionModel model) throws OperatorException {
        super(concurrencyContext, callingOperator, trainingTable, testingTable, model);
    }

    @Override
    public void calculate(Table trainingTable, Table testTable) throws OperatorException {
        ExplainPredictionsOperator explainPredictionsOperator = null;
        try{
            // The sample size and the cap on explaining attributes come from the inherited
            // settings and are passed as strings, because setParameter takes string values.
            explainPredictionsOperator = OperatorService.createOperator(ExplainPredictionsOperator.class);
            explainPredictionsOperator.setParameter("local sample size", Integer.toString(localSampleSize));
            explainPredictionsOperator.setParameter("apply maximum to importances output", Integer.toString(numberOfExplainingAttributes));
        } catch (OperatorCreationException e1) {
            // A creation failure is rethrown as an operator error that keeps only the original
            // message, not the cause.
            throw new OperatorException(e1.getMessage());
        }

        // A throwaway process with logging switched off. The inner operator is the only operator
        // in its first subprocess.
        Process supprocess = new Process();
        supprocess.getRootOperator().setParameter("logverbosity","off");
        supprocess.getRootOperator().getSubprocess(0).addOperator(explainPredictionsOperator);

        // Ports belegen
        supprocess.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(0).connectTo(explainPredictionsOperator.getInputPorts().getPortByName("model"));
        // Inner source indexes 0, 1 and 2 receive the model, training data and test data in that
        // order. This must match the order of objects in the IOContainer passed to run.
        supprocess.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(1).connectTo(explainPredictionsOperator.getInputPorts().getPortByName("training data"));
        supprocess.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(2).connectTo(explainPredictionsOperator.getInputPorts().getPortByName("test data"));
        // Output ports 0 to 3 are routed to sinks 0 to 3. This fixes the positions at which the
        // results are read back after the run.
        explainPredictionsOperator.getOutputPorts().getPortByIndex(0).connectTo(supprocess.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(0));
        explainPredictionsOperator.getOutputPorts().getPortByIndex(1).connectTo(supprocess.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(1));
        explainPredictionsOperator.getOutputPorts().getPortByIndex(2).connectTo(supprocess.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(2));
        explainPredictionsOperator.getOutputPorts().getPortByIndex(3).connectTo(supprocess.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(3));
        IOContainer results = null;
        try {
            // The container's entries are delivered to the inner sources by position: the model
            // first, then the training table, then the test table, each wrapped as a table view.
            results = supprocess.run(new IOContainer(model,
                    TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(trainingTable), false),
                    TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(testTable), false)));
        } catch (UserError e) {
            // A user error is reported with its details text, and any other operator error with
            // its message. Both keep the original exception as the cause.
            throw new OperatorException("Error running Explain Predictions: " + e.getDetails(), e);
        } catch (OperatorException e) {
            throw new OperatorException("Error running Explain Predictions: " + e.getMessage(), e);
        }
        // Each cast depends on the sink order wired above: the explanation object, the explained
        // table, the importances and the global weights.
        explainPredictionsIOObject = (ExplainPredictionsIOObject) results.getIOObjects()[0];
        explainedTable = (ExampleSet) results.getIOObjects()[1];
        importances = (ExampleSet) results.getIOObjects()[2];
        globalWeights = (AttributeWeights) results.getIOObjects()[3];
    }

    /**
     * No capability check is made, so any model and table are accepted at this stage.
     */
    @Override
    public void checkCapability(Operator callingOperator, PredictionModel model, Table table) throws UserError {
        // Empty on purpose
    }

    @Override
    public String getName() {
        return "Explain Predictions";
    }

    @Override
    public ExplainPredictionsIOObject getExplainPredictionsIOObject() {
        return explainPredictionsIOObject;
    }

    @Override
    public IOTable getInterpretationDetails() {
        // Converts the stored importances anew on each call.
        return BeltConverter.convert(importances, concurrencyContext);
    }

    @Override
    public IOTable getExplainedTable() {
        // Special role erzeugen für Interpretation den Doubles aus "Support Prediction" und "Contradict Prediction"
        if (explainedTable.getAttributes().getSpecial(INTERPRETATION_COLUMN_NAME) != null) {
            return BeltConverter.convert(explainedTable, concurrencyContext);
        }
        Attribute interpretation = AttributeFactory.createAttribute(INTERPRETATION_COLUMN_NAME, Ontology.NOMINAL);
        // The new attribute gets the next table index, counted from the attributes currently in
        // the set. It is then registered both as a special role and in the underlying example
        // table, and both steps are needed before values can be set.
        interpretation.setTableIndex(explainedTable.getAttributes().size());
        AttributeRole role = new AttributeRole(interpretation);
        role.setSpecial(INTERPRETATION_COLUMN_NAME);
        explainedTable.getAttributes().add(role);
        explainedTable.getExampleTable().addAttribute(interpretation);
        Attribute supports = explainedTable.getAttributes().get("Support Prediction");
        Attribute contradicts = explainedTable.getAttributes().get("Contradict Prediction");
        for (Example e:explainedTable) {
            // The two values are joined as text with one space. For example, supporting "age" and
            // contradicting "income" give "age income".
            String interpretationString = e.getValueAsString(supports) + " " + e.getValueAsString(contradicts);
            e.setValue(interpretation, interpretationString);
        }
        // Both source columns are dropped from the attribute set, so the converted table shows
        // only the merged interpretation column in their place.
        explainedTable.getAttributes().remove(supports);
        explainedTable.getAttributes().remove(contradicts);
        return BeltConverter.convert(explainedTable, concurrencyContext);
    }

    @Override
    public AttributeWeights getGlobalWeights() {
        // Holds the weights object produced by the fourth output port, or null before calculate.
        return globalWeights;
    }
}
