package com.solrevex.extension.cloud.connectivity.operator.google;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;

/**
 * A Google Cloud connection of the type "google-cloud-storage": its parameters (project, key, token, ...) and the
 * services it grants, listed by their short names in the parameter {@value #PARAMETER_SERVICES}.
 */
public class GoogleServiceConnection extends ConnectionAdapter {

	public static final String TYPE_ID = "google-cloud-storage";

	public static final String PARAMETER_SERVICES = "services";

	private static final List<GoogleService> SERVICES = List.of(GoogleBigQueryService.INSTANCE);

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	public List<GoogleService> getSupportedServices() {
		String names = getParameter(PARAMETER_SERVICES);
		List<String> granted = names == null ? List.of() : Arrays.asList(names.split("\\s*,\\s*"));
		List<GoogleService> services = new ArrayList<>();
		for (GoogleService service : SERVICES) {
			if (granted.contains(service.getAccessScopeInternalRepresentation())) {
				services.add(service);
			}
		}
		return services;
	}
}
