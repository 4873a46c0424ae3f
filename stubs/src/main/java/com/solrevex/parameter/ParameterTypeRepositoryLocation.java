// Stand-in for the SolreVex Studio core: a parameter holding the path of a repository entry.
package com.solrevex.parameter;

public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRepositoryLocation(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
