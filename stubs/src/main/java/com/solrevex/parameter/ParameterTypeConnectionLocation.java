// Stand-in for the SolreVex Studio core: a parameter naming a stored connection in a repository, of the given types.
package com.solrevex.parameter;

public class ParameterTypeConnectionLocation extends ParameterTypeRepositoryLocation {

	private static final long serialVersionUID = 1L;

	private final String[] connectionTypes;

	public ParameterTypeConnectionLocation(String key, String description, String... connectionTypes) {
		super(key, description, true);
		this.connectionTypes = connectionTypes;
	}

	public String[] getConnectionTypes() {
		return connectionTypes;
	}

	/** The first connection type (null for none). */
	public String getConnectionType() {
		return connectionTypes.length == 0 ? null : connectionTypes[0];
	}
}
