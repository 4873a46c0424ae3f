// Stand-in for the SolreVex Studio core: no object of a requested class is in a container.
package com.solrevex.operator;

public class MissingIOObjectException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MissingIOObjectException(Class<?> clazz) {
		super("Missing input: " + clazz.getSimpleName());
	}
}
