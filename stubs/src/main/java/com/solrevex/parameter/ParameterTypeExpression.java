// Stand-in for the SolreVex Studio core: an expression parameter over the attributes arriving at an input port.
package com.solrevex.parameter;

import org.w3c.dom.Element;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.XMLException;

public class ParameterTypeExpression extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inPort;

	public ParameterTypeExpression(Element element) throws XMLException {
		super(element.getAttribute("key"), element.getAttribute("description"));
		inPort = null;
	}

	public ParameterTypeExpression(String key, String description, InputPort inPort) {
		this(key, description, inPort, false);
	}

	public ParameterTypeExpression(String key, String description, InputPort inPort, boolean optional) {
		super(key, description, optional);
		this.inPort = inPort;
	}

	public InputPort getInputPort() {
		return inPort;
	}
}
