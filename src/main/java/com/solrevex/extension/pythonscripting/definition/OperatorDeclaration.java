/*
 * Root of the JSON declaration that ConfigurationTools.readOperatorDeclaration builds, ignoring
 * unknown properties; that method checks only the names of parameters and ports, so any list here
 * may still be null.
 */
package com.solrevex.extension.pythonscripting.definition;

import java.util.Collection;
import java.util.List;

/**
 * The JSON declaration of a Python operator: its name, parameters, ports and capabilities.
 */
public class OperatorDeclaration {

	private String name;
	/**
	 * Primitive, so false when the JSON leaves it out.
	 */
	private boolean dropSpecial;
	private Collection<String> capabilities;
	/**
	 * May be null; readOperatorDeclaration then skips the parameter checks.
	 */
	private List<DynamicParameter> parameters;
	private List<DynamicPort> inputs;
	private List<DynamicPort> outputs;

	public String getName() {
		return name;
	}

	public boolean isDropSpecial() {
		return dropSpecial;
	}

	public Collection<String> getCapabilities() {
		return capabilities;
	}

	public List<DynamicParameter> getParameters() {
		return parameters;
	}

	public List<DynamicPort> getInputs() {
		return inputs;
	}

	public List<DynamicPort> getOutputs() {
		return outputs;
	}
}
