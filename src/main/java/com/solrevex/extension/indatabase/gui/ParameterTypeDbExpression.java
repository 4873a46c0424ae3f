package com.solrevex.extension.indatabase.gui;

import com.solrevex.MacroHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterTypeExpression;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * An {@link ParameterTypeExpression}, which relies on the parent's macro handling. 
 */
public class ParameterTypeDbExpression extends com.solrevex.parameter.ParameterTypeExpression {

	private static final long serialVersionUID = 9049731687572537631L;

	/**
	 * Creates an empty ParameterType. The {@link ParameterType#setKey(String)} method must be
	 * called before it can be used.
	 * 
	 * @param element
	 */
	public ParameterTypeDbExpression(final Element element) throws XMLException {
		super(element);
	}

	/**
	 * Creates a new {@link ParameterType} instance without an input port.
	 * @param key The key for the parameter
	 * @param description The description for the parameter
	 */
	public ParameterTypeDbExpression(String key, String description) {
		// No input port, and the parameter is not optional.
		super(key, description, null, false);
	}

	/**
	 * Creates a new {@link ParameterType} instance.
	 * @param key The key for the parameter
	 * @param description The description for the parameter
	 * @param inPort The input port to get the attributes from
	 */
	public ParameterTypeDbExpression(String key, String description, final InputPort inPort) {
		super(key, description, inPort);
	}

	/**
	 * Creates a new {@link ParameterType} instance.
	 * @param key The key for the parameter
	 * @param description The description for the parameter
	 * @param inPort The input port to get the attributes from
	 * @param optional Whether the parameter is optional
	 * @param expert Whether the parameter is expert-only
	 */
	public ParameterTypeDbExpression(final String key, final String description, final InputPort inPort, final boolean optional, final boolean expert) {
		super(key, description, inPort, optional);
		// Applied after construction because the super constructor takes no expert flag.
		setExpert(expert);
	}

	/**
	 * Creates a new {@link ParameterType} instance.
	 * @param key The key for the parameter
	 * @param description The description for the parameter
	 * @param inPort The input port to get the attributes from
	 * @param optional Whether the parameter is optional
	 */
	public ParameterTypeDbExpression(String key, String description, InputPort inPort, boolean optional) {
		super(key, description, inPort, optional);
	}

	/**
	 * @return The parameter, But only macros from the parent process are substituted, not from the operator itself
	 */
	@Override
	public String substituteMacros(String parameterValue, MacroHandler mh) throws UndefinedParameterError {
		// Only the parameter key and value are passed to the handler, not the operator owning the
		// parameter.
		return mh.resolveMacros(getKey(), parameterValue);
	}
	
	/**
	 * @return The parameter, But only predefined macros from the parent process are substituted, not from the operator itself
	 */
	@Override
	public String substitutePredefinedMacros(String parameterValue, Operator operator) throws UndefinedParameterError {
		// The operator must belong to a process. The predefined macros are resolved through that
		// process's macro handler.
		return operator.getProcess().getMacroHandler().resolvePredefinedMacros(parameterValue, operator);
	}
}
