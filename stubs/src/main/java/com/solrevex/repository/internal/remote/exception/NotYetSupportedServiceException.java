// Stand-in for the SolreVex Studio core: a server service that this server version does not offer yet.
package com.solrevex.repository.internal.remote.exception;

public class NotYetSupportedServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotYetSupportedServiceException(String service) {
		super("Not supported by this server: " + service);
	}
}
