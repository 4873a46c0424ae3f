// Stand-in for the SolreVex Studio core: thrown when a value does not fit an attribute's type.
package com.solrevex.example;

public class AttributeTypeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AttributeTypeException(String message) {
		super(message);
	}
}
