/*
 * Holds one outcome of a schema check. The constructor sets all five final fields once, and the
 * getters only read them, so an instance cannot be changed after it is built.
 */
package com.solrevex.extension.datastructure.data_requirement.validation;

import com.solrevex.extension.datastructure.data_requirement.SchemaOntology;

import java.io.Serializable;

/** One outcome of a validation: its result, its type, a message and the names on the schema and data side. */
public class SchemaValidationResult implements Serializable {

	private final SchemaOntology.ValidationResult validationResult;
	private final SchemaOntology.ValidationType validationType;
	private final String message;
	private final String identifierSchema;
	private final String identifierData;

	public SchemaValidationResult(SchemaOntology.ValidationResult validationResult,
								  SchemaOntology.ValidationType validationType, String message, String identifierSchema,
								  String identifierData) {
		this.validationResult = validationResult;
		this.validationType = validationType;
		this.message = message;
		this.identifierSchema = identifierSchema;
		this.identifierData = identifierData;
	}

	public SchemaOntology.ValidationResult getValidationResult() {
		return validationResult;
	}

	public SchemaOntology.ValidationType getValidationType() {
		return validationType;
	}

	public String getMessage() {
		return message;
	}

	public String getIdentifierSchema() {
		return identifierSchema;
	}

	public String getIdentifierData() {
		return identifierData;
	}

	@Override
	public String toString() {
		// Leaves out both identifiers: a result X of type Y with message m prints as "X (Y): m",
		// and a null field prints as "null".
		return validationResult + " (" + validationType + "): " + message;
	}
}
