/*
 * Describes stored BigQuery connections to the configuration framework. It ties them to the
 * GoogleBigQueryConnection class and type id, and names their text key and icon. It offers the
 * Google service connection's parameters, minus the choice of services.
 */
package com.solrevex.extension.indatabase.provider.bigquery;

import java.util.List;
import java.util.stream.Collectors;

import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.config.AbstractConfigurator;

/**
 * The configurator of the predefined {@link GoogleBigQueryConnection}s: the values of a Google service connection but
 * its services, which are BigQuery's.
 */
public class GoogleBigQueryConnectionConfigurator extends AbstractConfigurator<GoogleBigQueryConnection> {

	@Override
	public Class<GoogleBigQueryConnection> getConfigurableClass() {
		return GoogleBigQueryConnection.class;
	}

	@Override
	public String getTypeId() {
		return GoogleBigQueryConnection.TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.google.bigquery";
	}

	@Override
	public String getIconName() {
		return "google_bigquery.png";
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		// Asks a new Google configurator for its parameter list and drops only the services key,
		// because toServiceConnection sets BigQuery's scope itself. Every other parameter keeps
		// the Google configurator's order.
		return new GoogleServiceConnectionConfigurator().getParameterTypes(parameterHandler).stream()
				.filter(type -> !GoogleServiceConnectionConfigurator.PARAMETER_SERVICES.equals(type.getKey()))
				.collect(Collectors.toList());
	}
}
