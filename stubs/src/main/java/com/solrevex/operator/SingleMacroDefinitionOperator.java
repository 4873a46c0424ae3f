// Stand-in for the SolreVex Studio core: the operator that defines one macro ("macro" = "value") and passes its inputs through.
package com.solrevex.operator;

import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class SingleMacroDefinitionOperator extends Operator {

	public static final String PARAMETER_MACRO = "macro";

	public static final String PARAMETER_VALUE = "value";

	private final PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	public SingleMacroDefinitionOperator(OperatorDescription description) {
		super(description);
		dummyPorts.start();
		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		String value = getParameter(PARAMETER_VALUE);
		getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_MACRO), value == null ? "" : value);
		dummyPorts.passDataThrough();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_MACRO, "The macro name.", false, false));
		types.add(new ParameterTypeString(PARAMETER_VALUE, "The macro value.", true, false));
		return types;
	}
}
