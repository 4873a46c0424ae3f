// Stand-in for the SolreVex Studio core: a text that names no repository location (an IOException: callers catch it as one).
package com.solrevex.repository;

public class MalformedRepositoryLocationException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
