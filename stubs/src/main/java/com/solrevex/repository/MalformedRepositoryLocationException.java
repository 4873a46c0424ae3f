// Stand-in for the SolreVex Studio core: a text that names no repository location.
package com.solrevex.repository;

public class MalformedRepositoryLocationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
