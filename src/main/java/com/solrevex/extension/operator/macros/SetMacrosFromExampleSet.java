/*
 * For each example of the input example set, defines one process macro. The macro's name is read
 * from one chosen column and its value from another. Any extra objects connected to the "through"
 * port pairs are forwarded unchanged. doWork forwards them first, then reads the example set and
 * walks its rows in order.
 */
package com.solrevex.extension.operator.macros;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 *         <p>
 *         Sets process macros from the rows of an example set, taking the macro
 *         names and values from two selected columns.
 *         </p>
 * 
 */

public class SetMacrosFromExampleSet extends Operator {

	private static final String MACRO_NAME = "Macro name column";

	private static final String VALUE_COLUMN = "Value column";

	/**
	 * Field initializers run in declaration order, so this port is created first and gets input
	 * index 0. getParameterTypes relies on that index.
	 */
	private InputPort exampleSetInputPort = getInputPorts().createPort("exampleset", ExampleSet.class);
	/**
	 * Provides extendable "through" port pairs that carry other objects past this operator.
	 */
	private final PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

	public SetMacrosFromExampleSet(OperatorDescription description) {
		super(description);
		// start() is called in the constructor so the through ports exist before the pass-through
		// rule is added for them.
		dummyPorts.start();
		getTransformer().addRule(dummyPorts.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		dummyPorts.passDataThrough();
		ExampleSet referenceSet = exampleSetInputPort.getData(ExampleSet.class);
		applyMacros(referenceSet);
	}
	

  /**
   * Defines one macro per example, named by the macro name column and set to the value column.
   * 
   * @throws UndefinedParameterError
   * 
   */
  private void applyMacros(ExampleSet referenceSet) throws UndefinedParameterError {
    Attributes attr = referenceSet.getAttributes();
    for (int row = 0; row < referenceSet.size(); row++) {
      Example example = referenceSet.getExample(row);
      // Both column names are looked up by name on every row. getValueAsString gives the cell's
      // text, whether the attribute is nominal or numeric.
      String paramName = example.getValueAsString(attr.get(getParameterAsString(MACRO_NAME)));
      String value = example.getValueAsString(attr.get(getParameterAsString(VALUE_COLUMN)));
      applyMacros(paramName, value);
    }
  }

  /**
   * The macro goes straight into the running process's macro handler.
   */
  private void applyMacros(String macroName, String value) {
	      getProcess().getMacroHandler().addMacro(macroName, value);
  }

  @Override
  public List<ParameterType> getParameterTypes() {
    // Unlike the source-macro operator, this builds a new list and does not include inherited
    // parameters.
    List<ParameterType> types = new LinkedList<ParameterType>();
    // Both column pickers read attribute names from input port 0, the example set port, so they
    // list that set's columns.
    types.add(new ParameterTypeAttribute(MACRO_NAME, "Which column is your macro name column?",
                                         getInputPorts().getPortByIndex(0), false, false));
    types.add(new ParameterTypeAttribute(VALUE_COLUMN,
                                         "Which column is your value column?",
                                         getInputPorts().getPortByIndex(0), false, false));
    return types;
  }

}
