/*
 * Derives attribute weights for a target column by training a learner in a throwaway process.
 * calculate turns the Table into an ExampleSet, sets the label and optional weight attribute, then
 * calls the subclass's initLearner, which stores a new learner in learningOperator. That learner
 * is wired between the process's inner source and sinks, and the process runs on the example set.
 * The learner's weights output comes back as the first result.
 */
package com.solrevex.extension.interpretation.utility.weightprovider;

import com.solrevex.Process;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.features.selection.AttributeWeightSelection;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import java.util.logging.Level;

public abstract class WeightProvider {

	/**
	 * Replaced on every initLearner call, so each calculate run wires a new operator into its own
	 * process.
	 */
	AbstractLearner learningOperator;
	InputPort fakePort;

	public abstract void initLearner(ExampleSet es) throws OperatorException, OperatorCreationException;

	public WeightProvider() {
		AttributeWeightSelection weightsOperator = new AttributeWeightSelection(
				OperatorService.getOperatorDescription("select_by_weights"));
		// The port comes from a selection operator that is built here and not kept.
		fakePort = weightsOperator.getInputPorts().getPortByName("weights");
	}

	public AttributeWeights calculate(Table table, String targetVariable) throws OperatorException {
		// A null weight variable leaves the example set without a weight attribute.
		return calculate(table, targetVariable, null);
	}

	public AttributeWeights calculate(Table table, String targetVariable, String weightVariable)
			throws OperatorException {
		ExampleSet es = TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(table), false);
		es.getAttributes().setLabel(es.getAttributes().get(targetVariable));
		if (weightVariable != null) {
			es.getAttributes().setWeight(es.getAttributes().get(weightVariable));
		}
		try {
			// Runs after the label is set, so subclasses can read the label's type when
			// configuring the learner.
			initLearner(es);
		} catch (OperatorCreationException e) {
			// The creation error's message and cause are not carried into this exception.
			throw new OperatorException("Failed to create model for weight calculation");
		}
		Process process = new Process();
		process.getRootOperator().setParameter("logverbosity", "off");
		process.getRootOperator().getSubprocess(0).addOperator(learningOperator);
		process.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(0)
				.connectTo(learningOperator.getInputPorts().getPortByIndex(0));
		// the learner's third output delivers the weights, which become the first process result
		learningOperator.getOutputPorts().getPortByIndex(2)
				.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(0));
		// The trained model goes to the second sink and is not returned.
		learningOperator.getOutputPorts().getPortByIndex(0)
				.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(1));

		IOContainer results = null;
		
		try {
			results = process.run(new IOContainer(new IOObject[] { es }));
		} catch (UserError e) {
			throw new OperatorException("User error running " + learningOperator.getName() + ": " + e.getDetails(), e);
		} catch (OperatorException e) {
			LogService.getRoot().log(Level.SEVERE, "Calibration learning failed", e);
			throw new OperatorException("error running " + learningOperator.getName() + ": " + e.getMessage(), e);
		}
		// The cast relies on the learner's third output port yielding AttributeWeights.
		return (AttributeWeights) results.getIOObjects()[0];
	}
}
