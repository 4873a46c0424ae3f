// Stand-in for the SolreVex Studio core: the account server could not be reached.
package com.solrevex.tools.nexus;

public class NexusCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public NexusCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
