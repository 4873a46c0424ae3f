package com.solrevex.extension.pythonscripting.definition;

import java.io.IOException;

/**
 * A declaration that is valid JSON but no valid operator declaration.
 */
public class InvalidDeclarationException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidDeclarationException(String message) {
		super(message);
	}
}
