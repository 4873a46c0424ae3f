// Stand-in for the SolreVex Studio core: a resolver could not be set up for an operator parameter.
package com.solrevex.metadata;

public class MetadataResolverInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetadataResolverInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
