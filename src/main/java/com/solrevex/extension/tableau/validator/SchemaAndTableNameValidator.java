package com.solrevex.extension.tableau.validator;

/**
 * Checks the schema and table names that the hyper writer creates: not blank, at most 63 characters (the length of a
 * database name), and no control characters.
 */
public final class SchemaAndTableNameValidator {

	private static final int MAX_LENGTH = 63;

	private SchemaAndTableNameValidator() {
	}

	public static boolean isSchemaNameValid(String name) {
		return isValid(name);
	}

	public static boolean isTableNameValid(String name) {
		return isValid(name);
	}

	private static boolean isValid(String name) {
		return name != null && !name.trim().isEmpty() && name.length() <= MAX_LENGTH
				&& name.chars().noneMatch(Character::isISOControl);
	}
}
