/*
 * Runs one subprocess once per attribute picked by the attribute selector, and sets a process
 * macro to that attribute's name before each run. The names are read from the input example set
 * before the first run. Each run then gets either the original input or, with reuse on, the last
 * non-null object the subprocess delivered. After the loop the outer output gets that chained
 * object, or the last run's result when reuse is off.
 */
package com.solrevex.extension.concurrency.operator.process_control.loops;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.concurrency.internal.ParallelOperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its subprocess once for each selected attribute of the example set, with the attribute's name in a macro.
 * Each run gets the example set, or, where results are reused, what the run before delivered; the last run's
 * result is delivered.
 */
public class LoopAttributesOperator extends ParallelOperatorChain {

	public static final String PARAMETER_ATTRIBUTE_NAME_MACRO = "attribute_name_macro";
	public static final String PARAMETER_REUSE_RESULTS = "reuse_results";

	private final InputPort exampleSetInput = getInputPorts().createPort("input 1", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("output 1");
	private final OutputPort innerSource = getSubprocess(0).getInnerSources().createPort("input 1");
	private final InputPort innerSink = getSubprocess(0).getInnerSinks().createPort("output 1");
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput);

	public LoopAttributesOperator(OperatorDescription description) {
		super(description, "Iteration");
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		String macro = getParameterAsString(PARAMETER_ATTRIBUTE_NAME_MACRO);
		boolean reuse = getParameterAsBoolean(PARAMETER_REUSE_RESULTS);
		// The names are fixed up front, so a run that adds or removes attributes does not change
		// which attributes are looped over.
		List<String> names = new ArrayList<>();
		for (Attribute attribute : attributeSelector.getAttributeSubset(exampleSet, false)) {
			names.add(attribute.getName());
		}
		IOObject current = exampleSet;
		IOObject result = null;
		for (String name : names) {
			// This is checked before each run, so a stop request ends the loop between runs.
			checkForStop();
			getProcess().getMacroHandler().addMacro(macro, name);
			innerSource.deliver(reuse ? current : exampleSet);
			getSubprocess(0).execute();
			// This is null when the subprocess left its inner sink empty; in reuse mode such a run
			// passes the previous object on unchanged.
			result = innerSink.getDataOrNull(IOObject.class);
			if (reuse && result != null) {
				current = result;
			}
		}
		// With reuse on and no attribute selected, the input example set itself is delivered; with
		// reuse off, null is delivered then, and also when the last run delivered nothing.
		// Example: attributes a, b and c without reuse each get the input, and only c's result
		// leaves.
		output.deliver(reuse ? current : result);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME_MACRO,
				"The macro that holds the name of the current attribute.", "loop_attribute", false));
		types.add(new ParameterTypeBoolean(PARAMETER_REUSE_RESULTS,
				"Each run gets what the run before delivered instead of the input.", false));
		return types;
	}
}
