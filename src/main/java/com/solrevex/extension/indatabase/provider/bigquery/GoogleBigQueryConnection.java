package com.solrevex.extension.indatabase.provider.bigquery;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationManager;

/**
 * A predefined (legacy) Google BigQuery connection: a stored configurable with the values of a Google service
 * connection (service account key or access token, project id).
 */
public class GoogleBigQueryConnection extends AbstractConfigurable {

	public static final String TYPE_ID = "google-cloud-bigquery";

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	/** The Google service connection of these values, for BigQuery only. */
	public GoogleServiceConnection toServiceConnection() {
		GoogleServiceConnection connection = new GoogleServiceConnection();
		connection.configure(getParameters());
		connection.setParameter(GoogleServiceConnectionConfigurator.PARAMETER_SERVICES,
				GoogleBigQueryService.INSTANCE.getAccessScopeInternalRepresentation());
		connection.setName(getName());
		return connection;
	}

	/** The first stored BigQuery connection of that name, or null. */
	public static GoogleBigQueryConnection find(String connectionName) {
		for (Configurable entry : ConfigurationManager.getInstance().getAllConfigurables()) {
			if (entry instanceof GoogleBigQueryConnection && entry.getName().equals(connectionName)) {
				return (GoogleBigQueryConnection) entry;
			}
		}
		return null;
	}
}
