package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.operator.UserError;

/**
 * A Google Cloud service that a Google service connection may grant access to.
 */
public interface GoogleService {

	String getAccessScope();

	String getAccessScopeDisplayName();

	/** The short name by which a connection lists this service among its granted ones. */
	String getAccessScopeInternalRepresentation();

	<T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> type) throws UserError;
}
