// Stand-in for the SolreVex Studio core: a filter condition that cannot be made from its name and parameters.
package com.solrevex.example.set;

public class ConditionCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConditionCreationException(String message) {
		super(message);
	}
}
