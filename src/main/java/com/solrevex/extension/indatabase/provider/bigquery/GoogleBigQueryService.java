/*
 * Describes BigQuery to the Google connectivity layer: the access scope it needs, a display name
 * and short code for that scope, and a factory that builds a GoogleBigQueryClient from a
 * connection. Callers use the shared INSTANCE.
 */
package com.solrevex.extension.indatabase.provider.bigquery;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;

/**
 * Service description of the Google BigQuery service
 */
public class GoogleBigQueryService implements GoogleService {

	/**
	 * Default service instance.
	 */
	public static final GoogleBigQueryService INSTANCE = new GoogleBigQueryService();

	private static final String BIGQUERY_ACCESS_SCOPE = "https://www.googleapis.com/auth/bigquery";


	@Override
	public String getAccessScope() {
		return BIGQUERY_ACCESS_SCOPE;
	}

	@Override
	public String getAccessScopeDisplayName() {
		return "Google BigQuery Select and Create Tables";
	}

	@Override
	public String getAccessScopeInternalRepresentation() {
		return "B";
	}


	/**
	 * The requested type must be GoogleBigQueryClient or one of its supertypes, which keeps the
	 * unchecked cast below valid. The connection must also list INSTANCE, or an object equal to
	 * it, among its supported services; otherwise a UserError is thrown and no client is built.
	 */
	@Override
	public <T extends GoogleServiceClient> T createClient(GoogleServiceConnection connection, Class<T> type) throws UserError {
		// check if target class type inheritance is correct
		if (!type.isAssignableFrom(GoogleBigQueryClient.class)) {
			throw new UserError(null, "google.service_type_error", GoogleBigQueryClient.class.getName(), type.getName());
		}

		// check if the connection handler supports the google big query service
		if (!connection.getSupportedServices().contains(INSTANCE)) {
			throw new UserError(null, "google.configuration_type", I18N.getMessage(I18N.getErrorBundle(), "process.error.connection_type_error", new Object[]{connection.getName()}));
		}

		//noinspection unchecked
		return (T) new GoogleBigQueryClient(connection);
	}
}
