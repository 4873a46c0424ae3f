// Stand-in for the SolreVex Studio core: a parameter naming a file (optionally of one extension).
package com.solrevex.parameter;

public class ParameterTypeFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeFile(String key, String description, String extension, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
