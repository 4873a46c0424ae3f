/*
 * Defines a connection type that stores a URL and an API key, and tests them by posting a fixed
 * GraphQL jobs query with the key sent as a bearer token. createNewConnectionInformation builds
 * the two parameters in the basic group, validate checks those same parameters, and test resolves
 * their values through getConfiguration before test_connection sends the request. The enum keeps
 * no state between calls, and each test opens a new HTTP connection.
 */
package com.solrevex.extension.navops.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.navops.PluginInitNavops;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * The single constant is the object the plugin registers with both the handler registry and the
 * GUI registry.
 */
public enum PBSGraphQLConnHandler implements ConnectionHandler {
	INSTANCE;

	public static final String PBS_TYPE_ID = "pbs-graphql-conn";
	/**
	 * Evaluates to "navops_conn:pbs-graphql-conn", which both new configurations and getType use
	 * as the type key.
	 */
	public static final String PBS_FULL_TYPE = PluginInitNavops.NAMESPACE + ":" + PBS_TYPE_ID;
	public static final String GROUP_BASIC = "basic";
	public static final String PARAMETER_URL = "url";
	public static final String PARAMETER_API_KEY = "apikey";

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, PBS_FULL_TYPE);
		ArrayList<ConfigurationParameter> parameters = new ArrayList<>();
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_URL).build()); //URL parameter
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_API_KEY, true).build());//API Key parameter
		// Placing both parameters in the basic group is what makes getConfiguration look them up
		// as "basic.url" and "basic.apikey".
		configBuilder.withKeys(GROUP_BASIC, parameters);
		ConnectionConfiguration config = configBuilder.build();
		return new ConnectionInformationBuilder(config).build();
	}

	@Override
	public String getType() {
		return PBS_FULL_TYPE;
	}

	@Override
	public void initialize() {

	}

	@Override
	public boolean isInitialized() {
		return true; // no heavy initialization needed
	}

	@Override
	public ValidationResult validate(ConnectionInformation connection) {

		// A missing connection or configuration yields a nullable result rather than a failure.
		if (connection == null) {
			return ValidationResult.nullable();
		}

		ConnectionConfiguration configuration = connection.getConfiguration();
		if (configuration == null) {
			return ValidationResult.nullable();
		}

		// The linked map keeps reported errors in check order, url before apikey, and any single
		// entry turns the result into a failure.
		Map<String, String> errors = new LinkedHashMap<>();
		BiConsumer<String, String> errorCollector = errors::put;
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_URL, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_API_KEY, configuration, errorCollector);

		return errors.isEmpty() ? ValidationResult.success("validation.success") : ValidationResult.failure("validation.failed", errors);
	}

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		try {
			ConnectionInformation connectionInfo = testContext.getSubject();
			// Passes a null operator, so value providers are injected without operator context.
			test_connection(connectionInfo, null);
			return TestResult.success("Connection test successful.");
		} catch (OperatorException e) {
			return TestResult.failure("Connection test failed: " + e.getMessage());
		} catch (RuntimeException e) {
			return TestResult.failure(e.getMessage(), "Connection failed.");
		}
	}

	/**
	 * Returns a new map with keys "url" and "apikey" taken from the injected values. It throws
	 * IllegalArgumentException if either is absent, while empty strings pass through.
	 */
	public static Map<String, String> getConfiguration(ConnectionInformation connection, Operator operator) {

		if (connection == null) {
			throw new IllegalArgumentException("Connection must not be null.");
		}

		Map<String, String> values = new HashMap<>();
		// Inject value providers into connection parameters
		Map<String, String> connectionValues = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);

		// Read values from the connection
		String url = connectionValues.get(GROUP_BASIC + "." + PARAMETER_URL);
		String apiKey = connectionValues.get(GROUP_BASIC + "." + PARAMETER_API_KEY);

		if (url == null || apiKey == null) {
			throw new IllegalArgumentException("Configuration parameters (URL or API Key) are missing.");
		}

		else{
			// Store configuration values in map for access anywhere
			values.put("url", url);
			values.put("apikey", apiKey);
		}

		return values;
	}

	/**
	 * Sends one request and signals the outcome by returning normally or throwing, so no response
	 * body is read.
	 */
	private void test_connection(ConnectionInformation connectionInfo, Operator operator) throws OperatorException {
		// Fetch configuration from the connection
		Map<String, String> config = getConfiguration(connectionInfo, operator);
		String endpointUrl = config.get("url");
		String apiKey = config.get("apikey");

		if (config.get("url") == null || config.get("apikey") == null) {
			throw new RuntimeException("Configuration is missing. Ensure URL and API Key are set in RM Studio.");
		}

		// The query text is fixed, and only the HTTP status of its response is inspected.
		String graphql_query = "query jobInfo{\n" +
				"  jobs {\n" +
				"    edges {\n" +
				"      node {\n" +
				"        jobId\n" +
				"        name\n" +
				"      }\n" +
				"    }\n" +
				"  }\n" +
				"}";

		try {
			JSONObject payload = new JSONObject();
			payload.put("query", graphql_query);

			// The configured URL is used as it is, with no path appended, so it must point at the
			// GraphQL endpoint itself.
			URL url = new URL(endpointUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", "Bearer " + apiKey);
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			// Send the GraphQL query as request body
			try (OutputStream os = con.getOutputStream()) {
				os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
			}

			// Reading the response code is the point where the request is actually completed.
			int responseCode = con.getResponseCode();
			// Both 200 and 202 are accepted as success.
			if (responseCode == 202 || responseCode == 200) {
				return; // Success, no exception thrown
			} else if (responseCode == 401) {
				throw new RuntimeException("Invalid API key provided. Please verify your API key.");
			} else if (responseCode == 404) {
				throw new RuntimeException("API endpoint not found. Please verify the URL.");
			} else {
				throw new RuntimeException("Unexpected response code: " + responseCode);
			}
		} catch (Exception e) {
			// Wraps the status-based RuntimeExceptions above as well as I/O and URL errors,
			// keeping the original as the cause.
			throw new OperatorException("Connection test failed: " + e.getMessage(), e);
		}
	}
}
