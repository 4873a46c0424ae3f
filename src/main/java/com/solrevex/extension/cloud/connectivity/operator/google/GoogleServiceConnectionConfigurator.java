/*
 * Describes how a Google service connection is configured: the type ID it shares with
 * GoogleServiceConnection, the parameter keys that connection reads back through getParameter, and
 * the parameter types offered for them. A boolean flag chooses between a pasted service-account
 * JSON key and an OAuth access token, the latter driven by the shared GOOGLE_OAUTH instance, while
 * the services and project ID values feed the credential scopes and the storage client.
 */
package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleOAuth;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.LinkedList;
import java.util.List;

/**
 * Configurator for {@link GoogleServiceConnection} objects.
 */
public class GoogleServiceConnectionConfigurator extends ConnectionAdapterHandler<GoogleServiceConnection> {

	/**
	 * Also returned by GoogleServiceConnection.getTypeId; both must stay equal.
	 */
	public static final String TYPE_ID = "google-cloud-storage";

	/**
	 * GoogleServiceConnection reads these values back by name via getParameter.
	 */
	public static final String PARAMETER_USE_SERVICE_ACCOUNT = "use_service_account";
	public static final String PARAMETER_PRIVATE_KEY_FILE_CONTENT = "private_key_file_content";
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";

	/**
	 * One static instance backs every access-token parameter built here, and GoogleOAuth keeps its
	 * flow and last key in instance fields, so those parameters share that state. It asks for a
	 * single storage scope, unlike service-account credentials, whose scopes come from
	 * getSupportedServices.
	 */
	public static final GoogleOAuth GOOGLE_OAUTH = new GoogleOAuth("https://www.googleapis.com/auth/devstorage.read_write");
	/**
	 * Read by getProjectId and passed unchanged to StorageOptions as the storage client's project.
	 */
	public static final String PARAMETER_PROJECT_ID = "project_id";
	/** The services (their scopes' internal names, comma-separated) whose access the credentials ask; all registered ones where empty. */
	public static final String PARAMETER_SERVICES = "services";

	public GoogleServiceConnectionConfigurator() {
		super("cloud_connectivity");
	}

	@Override
	public Class<GoogleServiceConnection> getConfigurableClass() {
		return GoogleServiceConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		// here we add the required connection information
		ParameterType type = new ParameterTypeBoolean(PARAMETER_USE_SERVICE_ACCOUNT, "Set this to true, if you want to use a service account credential instead of an end user credential. In that case, you will need to provide the service account information and key in JSON format. If set to false (default), the end user must give consent via a browser.", false, false);
		parameterTypes.add(type);

		type = new ParameterTypePassword(PARAMETER_PRIVATE_KEY_FILE_CONTENT, "The JSON file containing the private access key for the Google service account. Download the JSON file for the Service account to be used by SolreVex and copy its content into this field.");
		// Registers a dependency on the use_service_account flag with last argument true, while
		// the access token below uses false; this matches acquireCredentials, which reads the JSON
		// content only when the flag parses as true and the access token otherwise.
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_SERVICE_ACCOUNT, true, true));
		parameterTypes.add(type);

		type = new ParameterTypeOAuth(PARAMETER_ACCESS_TOKEN, "The access token is used to connect to the Google Cloud account.", GOOGLE_OAUTH);
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_SERVICE_ACCOUNT, true, false));
		parameterTypes.add(type);

		// The help text lists the registered scope names as they are when the list is built.
		// getSupportedServices splits the value on commas and trims each part, so "a, b" selects
		// both, unknown names match nothing, and a blank value selects every registered service.
		parameterTypes.add(new ParameterTypeString(PARAMETER_SERVICES, "The Google services the connection gives access to: "
				+ GoogleServiceRegistry.getServices().stream().map(GoogleService::getAccessScopeInternalRepresentation)
						.collect(java.util.stream.Collectors.joining(", ")) + ". All of them where empty.", true, false));

		type = new ParameterTypeString(PARAMETER_PROJECT_ID, "The unique ID of the Google Cloud Platform project.",false, false);
		parameterTypes.add(type);

		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.google.storage";
	}
}
