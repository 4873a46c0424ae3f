// Stand-in for the SolreVex Studio core: an operator that learns a preprocessing model on the selected attributes and applies it.
package com.solrevex.operator.preprocessing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

public abstract class PreprocessingOperator extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");
	private final AttributeSubsetSelector selector;

	public PreprocessingOperator(OperatorDescription description) {
		super(description);
		selector = new AttributeSubsetSelector(this, exampleSetInput, getFilterValueTypes());
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.EQUAL) {

			@Override
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
				ExampleSetMetaData subset = selector.getMetaDataSubset(metaData, false);
				for (AttributeMetaData selected : subset.getAllAttributes()) {
					AttributeMetaData amd = metaData.getAttributeByName(selected.getName());
					if (amd == null) {
						continue;
					}
					Collection<AttributeMetaData> modified = modifyAttributeMetaData(metaData, amd);
					if (modified != null) {
						metaData.removeAttribute(amd);
						metaData.addAllAttributes(new ArrayList<>(modified));
					}
				}
				return metaData;
			}
		});
		getTransformer().addGenerationRule(modelOutput, getPreprocessingModelClass());
	}

	/** Learns the model from the example set reduced to the selected attributes. */
	public abstract PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException;

	/** The meta data of a selected attribute after the model is applied (null: unchanged). */
	protected abstract Collection<AttributeMetaData> modifyAttributeMetaData(ExampleSetMetaData emd, AttributeMetaData amd)
			throws UndefinedParameterError;

	public abstract Class<? extends PreprocessingModel> getPreprocessingModelClass();

	/** The value types (Ontology) that the attribute filter may select. */
	protected abstract int[] getFilterValueTypes();

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		PreprocessingModel model = createPreprocessingModel(selector.getSubset(exampleSet, false, true));
		model.setOperator(this);
		originalOutput.deliver(exampleSet);
		exampleSetOutput.deliver(model.apply(MaterializeDataInMemory.materializeExampleSet(exampleSet)));
		modelOutput.deliver(model);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(selector.getParameterTypes());
		return types;
	}
}
