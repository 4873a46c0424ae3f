/*
 * Holds one parameter entry of an operator declaration, filled from JSON by
 * ConfigurationTools.readOperatorDeclaration, which rejects a missing or empty name and a category
 * type without categories; the class offers getters only.
 */
package com.solrevex.extension.pythonscripting.definition;

import java.util.List;

/**
 * A declared parameter: name, type (boolean, integer, real, category, string), default value and description.
 */
public class DynamicParameter {

	private String name;
	/**
	 * Untyped, so the JSON default can be a boolean, a number or text.
	 */
	private Object value;
	private String description;
	private String type;
	private List<String> categories;
	private boolean optional;
	private boolean advanced;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public List<String> getCategories() {
		return categories;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isAdvanced() {
		return advanced;
	}
}
