// Stand-in for the SolreVex Studio core: the path of a scripting language's binary (a file parameter).
package com.solrevex.parameter;

public class ParameterTypeScriptingPath extends ParameterTypeFile {

	private static final long serialVersionUID = 1L;

	public ParameterTypeScriptingPath(String key, String description) {
		super(key, description, null, true);
	}
}
