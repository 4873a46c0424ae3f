/*
 * Runs the Explain Predictions operator inside a new, otherwise empty process and keeps its four
 * outputs. calculate creates the operator, passes the sample size and the importance limit as
 * string parameters, and wires three inner sources into its model, training and test ports. It
 * also wires its four outputs to the inner sinks. After the run, the outputs are stored in fields
 * by sink index, and the getters return them. calculate must therefore run before any getter.
 * getExplainedTable merges the support and contradict columns into one interpretation column.
 */
package com.solrevex.extension.interpretation.algorithm;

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
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

/**
 * Wrapper around the operator Explain Predictions.
 */
public class ExplainPredictionsWrapper extends LocalInterpretationAlgorithm {

	/**
	 * Filled only by calculate, as are the three fields below.
	 */
	private ExplainPredictionsIOObject explainPredictionsIOObject;
	private AttributeWeights globalWeights;
	private ExampleSet importances;
	private ExampleSet explainedTable;

	public ExplainPredictionsWrapper(ConcurrencyContext concurrencyContext, Operator operator, Table trainingTable, Table testingTable,
									 IOObject model) throws OperatorException {
		super(concurrencyContext, operator, trainingTable, testingTable, model);
	}


	@Override
	public void calculate(Table trainingTable, Table testTable) throws OperatorException {
		ExplainPredictionsOperator explainPredictionsOperator = null;

		try {
			explainPredictionsOperator = OperatorService.createOperator(ExplainPredictionsOperator.class);
			// Operator parameters are set as strings, so the ints are turned into text.
			explainPredictionsOperator.setParameter("local sample size", Integer.toString(localSampleSize));
			explainPredictionsOperator.setParameter("apply maximum to importances output", Integer.toString(numberOfExplainingAttributes));
		} catch (OperatorCreationException e) {
			throw new OperatorException(e.getMessage());
		}

		// A new process hosts only this operator; log output is turned off so the nested run stays
		// quiet.
		com.solrevex.Process process = new com.solrevex.Process();
		process.getRootOperator().setParameter("logverbosity", "off");
		process.getRootOperator().getSubprocess(0).addOperator(explainPredictionsOperator);
		// Source ports 0 to 2 receive the IOContainer entries in order, so the model, training
		// table and test table given to run must keep that order.
		OutputPort outputPortOne = process.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(0);
		outputPortOne.connectTo(explainPredictionsOperator.getInputPorts().getPortByName("model"));
		OutputPort outputPortTwo = process.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(1);
		outputPortTwo.connectTo(explainPredictionsOperator.getInputPorts().getPortByName("training data"));
		OutputPort outputPortThree = process.getRootOperator().getSubprocess(0).getInnerSources().getPortByIndex(2);
		outputPortThree.connectTo(explainPredictionsOperator.getInputPorts().getPortByName("test data"));
		// Operator outputs 0 to 3 map to sinks 0 to 3, and the casts after the run rely on this
		// order.
		OutputPort explainPredictionsPortOne = explainPredictionsOperator.getOutputPorts().getPortByIndex(0);
		explainPredictionsPortOne.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(0));
		OutputPort explainPredictionsPortTwo = explainPredictionsOperator.getOutputPorts().getPortByIndex(1);
		explainPredictionsPortTwo.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(1));
		OutputPort explainPredictionsPortThree = explainPredictionsOperator.getOutputPorts().getPortByIndex(2);
		explainPredictionsPortThree.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(2));
		OutputPort explainPredictionsPortFour = explainPredictionsOperator.getOutputPorts().getPortByIndex(3);
		explainPredictionsPortFour.connectTo(process.getRootOperator().getSubprocess(0).getInnerSinks().getPortByIndex(3));
		IOContainer results = null;
		try {
			// Both tables are wrapped as IOTable and given as write views before being passed to
			// the process.
			results = process.run(new IOContainer(model,
					TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(trainingTable), false),
					TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(testTable), false)));
		} catch (UserError e) {
			// For a UserError the details text is used in the message; for any other
			// OperatorException the plain message is used, and both keep the cause.
			throw new OperatorException("Error running Explain Predictions: "+e.getDetails(), e);
		} catch (OperatorException e) {
			throw new OperatorException("Error running Explain Predictions: "+e.getMessage(), e);
		}

		// The results come back in sink order, so index 0 is the explanation object, 1 the
		// explained rows, 2 the importances and 3 the global weights.
		explainPredictionsIOObject = (ExplainPredictionsIOObject) results.getIOObjects()[0];
		explainedTable = (ExampleSet) results.getIOObjects()[1];
		importances = (ExampleSet) results.getIOObjects()[2];
		globalWeights = (AttributeWeights) results.getIOObjects()[3];
	}

	@Override
	public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {

	}

	@Override
	public IOTable getExplainedTable() {
		// If the interpretation attribute is already present, the table is converted as it is.
		// This keeps repeated calls from adding the column again after the source columns have
		// been removed.
		if (explainedTable.getAttributes().getSpecial(INTERPRETATION_COLUMN_NAME) != null) {
			return BeltConverter.convert(explainedTable, concurrencyContext);
		}
		Attribute interpretation = AttributeFactory.createAttribute(INTERPRETATION_COLUMN_NAME, Ontology.NOMINAL);
		// The new attribute gets the next table index, and it is registered both as a special role
		// and in the underlying example table.
		interpretation.setTableIndex(explainedTable.getAttributes().size());
		AttributeRole role = new AttributeRole(interpretation);
		role.setSpecial(INTERPRETATION_COLUMN_NAME);
		explainedTable.getAttributes().add(role);
		explainedTable.getExampleTable().addAttribute(interpretation);
		Attribute supports = explainedTable.getAttributes().get("Support Prediction");
		Attribute contradicts = explainedTable.getAttributes().get("Contradict Prediction");
		for (Example e: explainedTable) {
			// The two texts are joined with one space; for example "A" and "B" give "A B".
			String interpretationString = e.getValueAsString(supports) + " " + e.getValueAsString(contradicts);
			e.setValue(interpretation, interpretationString);
		}
		// The source columns are removed from the attribute view only after every example has been
		// written.
		explainedTable.getAttributes().remove(supports);
		explainedTable.getAttributes().remove(contradicts);


		return BeltConverter.convert(explainedTable, concurrencyContext);
	}

	@Override
	public IOTable getInterpretationDetails() {
		// Converts the importance results on each call; the ExampleSet is kept between calls.
		return BeltConverter.convert(importances, concurrencyContext);
	}

	@Override
	public ExplainPredictionsIOObject getExplainPredictionsIOObject() {
		return explainPredictionsIOObject;
	}

	@Override
	public String getName() {
		return "Explain Predictions";
	}

	@Override
	public AttributeWeights getGlobalWeights() {
		return globalWeights;
	}
}
