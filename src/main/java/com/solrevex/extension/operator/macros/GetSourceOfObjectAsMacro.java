/*
 * Passes any incoming object through unchanged and stores the object's source string as a process
 * macro. The macro's name comes from the "macro name" parameter. Input and output ports are both
 * named "through" and are linked by a pass-through rule. Because of that rule, the output carries
 * the same metadata as the input.
 */
package com.solrevex.extension.operator.macros;

import com.solrevex.MacroHandler;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * 
 *         <p>
 *         This operator simply passes the IOObject on to the output port, while
 *         storing its source ({@link IOObject#getSource()}) as macro.
 *         </p>
 * 
 */
public class GetSourceOfObjectAsMacro extends Operator {

	private InputPort throughInputPort;
	private OutputPort throughOutputPort;
	public static final String PARAMETER_MACRO_NAME = "macro name";

	public GetSourceOfObjectAsMacro(OperatorDescription description) {
		super(description);
		throughInputPort = this.getInputPorts().createPort("through");
		throughOutputPort = this.getOutputPorts().createPort("through");
		this.getTransformer().addPassThroughRule(throughInputPort, throughOutputPort);
	}

	@Override
	public void doWork() throws OperatorException {
		IOObject object = throughInputPort.getData(IOObject.class);
		// The object is delivered before the macro is set, so the output is filled whatever the
		// macro step does.
		throughOutputPort.deliver(object);
		String macroName = getParameterAsString(PARAMETER_MACRO_NAME);
		String source = object.getSource();
		MacroHandler macroHandler = getProcess().getMacroHandler();
		macroHandler.addMacro(macroName, source);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// This adds to the inherited parameter list instead of starting a new one. The macro name
		// defaults to "source_name".
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_MACRO_NAME, "The name of the macro containing the source of the IOObject.",
				"source_name"));
		return types;
	}

}
