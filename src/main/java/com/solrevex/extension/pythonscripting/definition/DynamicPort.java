package com.solrevex.extension.pythonscripting.definition;

/**
 * A declared port: its name and type ("variable", "table" or "file").
 */
public class DynamicPort {

	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
