// Stand-in for the SolreVex Studio core: a resolver could not resolve the values.
package com.solrevex.metadata;

public class MetadataResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetadataResolutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
