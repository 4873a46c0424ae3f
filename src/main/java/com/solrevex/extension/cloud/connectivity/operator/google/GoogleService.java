package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.operator.UserError;

/**
 * A Google Cloud service that connections of the type google-cloud-storage give access to: its OAuth scope and the
 * client of the service for a connection.
 */
public interface GoogleService {

	/** The OAuth scope ("https://www.googleapis.com/auth/..."). */
	String getAccessScope();

	/** The scope's name shown to users. */
	String getAccessScopeDisplayName();

	/** The scope's short name, as the connection's "services" value lists it. */
	String getAccessScopeInternalRepresentation();

	/** The service's client of the given class for the connection. */
	<T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> clientClass) throws UserError;
}
