// Stand-in for the SolreVex Studio core: a text that names no repository location (unchecked here, so that callers may catch it
// where the stand-in's locations do not throw it).
package com.solrevex.repository;

public class MalformedRepositoryLocationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
