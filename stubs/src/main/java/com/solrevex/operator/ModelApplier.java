// Stand-in for the SolreVex Studio core: the model applier: applies a model (or a table preprocessing model) to new data.
package com.solrevex.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.preprocessing.IOTablePreprocessingModel;

public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model");
	private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(modelInput, modelOutput);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	/** Applies the model to a view of the data (a table model to the data as a table) and passes the model on. */
	@Override
	public void doWork() throws OperatorException {
		IOObject model = modelInput.getData(IOObject.class);
		if (model instanceof IOTablePreprocessingModel) {
			IOTable table = exampleSetInput.getData(IOTable.class);
			exampleSetOutput.deliver(((IOTablePreprocessingModel) model).apply(table, this));
		} else if (model instanceof IOTablePredictionModel) {
			IOTable table = exampleSetInput.getData(IOTable.class);
			exampleSetOutput.deliver(((IOTablePredictionModel) model).apply(table, this));
		} else {
			ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
			exampleSetOutput.deliver(modelInput.getData(Model.class).apply(exampleSet.clone()));
		}
		modelOutput.deliver(model);
	}
}
