// Stand-in for the SolreVex Studio core: a parameter naming a folder.
package com.solrevex.parameter;

public class ParameterTypeDirectory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
