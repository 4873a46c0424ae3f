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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Connection provider for Navops Services. This Class allows the creation of
 * connections and obtaining access tokens via API keys.
 */
public enum NavopsConnHandler implements ConnectionHandler {
	INSTANCE;

	public static final String NAVOPS_TYPE_ID = "navops-conn";
	/**
	 * Full type id "navops_conn:navops-conn". Connections created below carry it, and the GUI
	 * provider is looked up by it.
	 */
	public static final String NAVOPS_FULL_TYPE = PluginInitNavops.NAMESPACE + ":" + NAVOPS_TYPE_ID;
	public static final String GROUP_BASIC = "basic";
	public static final String PARAMETER_URL = "url";
	public static final String PARAMETER_API_KEY = "apikey";
	public static final String PARAMETER_ALLOW_UNSECURED = "allow_unsecured";


	/**
	 * Trivial creation method for new connector for the navops connection
	 */

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, NAVOPS_FULL_TYPE);
		ArrayList<ConfigurationParameter> parameters = new ArrayList<>();
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_URL).build()); //URL
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_API_KEY, true).build()); //Parameter for holding the API key
		configBuilder.withKeys(GROUP_BASIC, parameters);
		ConnectionConfiguration config = configBuilder.build();
		return new ConnectionInformationBuilder(config).build();

	}

	@Override
	public String getType() {
		return NAVOPS_FULL_TYPE;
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
		if (connection == null) {
			// A missing connection or configuration yields a nullable result, not a failure with
			// errors.
			return ValidationResult.nullable();
		}

		ConnectionConfiguration configuration = connection.getConfiguration();
		if (configuration == null) {
			return ValidationResult.nullable();
		}

		Map<String, String> errors = new LinkedHashMap<>();
		// The LinkedHashMap keeps errors in check order, URL first and then API key. A second
		// error for the same key replaces the first.
		BiConsumer<String, String> errorCollector = errors::put;
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_URL, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_API_KEY, configuration, errorCollector);

		return errors.isEmpty() ? ValidationResult.success("validation.success") : ValidationResult.failure("validation.failed", errors);
	}

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		try {
			// Extract configuration
			ConnectionInformation connectionInfo = testContext.getSubject();

			// Attempt to fetch a token using the configuration
			String token = getToken(connectionInfo, null); // This method throws errors for issues like null URL, invalid API key, etc.

			// If no token is fetched, report failure
			if (token == null || token.isEmpty()) {
				return TestResult.failure("Connection failed.", "Empty token received.");
			}

			// If everything works, return success
			return TestResult.success("Connection test successful.");
		} catch (RuntimeException e) {
			// getConfiguration throws IllegalArgumentException for a missing connection, URL or
			// key. That is a RuntimeException, so it is reported here as a failed test and not
			// thrown.
			return TestResult.failure(e.getMessage(), "Connection failed.");
		}
	}


	/**
	 * Retrieves connection configuration values for the Navops connection.
	 *
	 */


	public static Map<String, String> getConfiguration(ConnectionInformation connection, Operator operator) {


		if (connection == null) {
			throw new IllegalArgumentException("Connection must not be null.");
		}

		Map<String, String> values = new HashMap<>();
		// Resolved values come back as a flat map keyed "group.parameter", e.g. "basic.url" and
		// "basic.apikey".
		Map<String, String> connectionValues = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);

		// Retrieve configuration values
		String url = connectionValues.get(GROUP_BASIC + "." + PARAMETER_URL);
		String apiKey = connectionValues.get(GROUP_BASIC + "." + PARAMETER_API_KEY);

		// Validate configuration
		if (url == null || apiKey == null) {
			// A value that is present but empty passes this check. Only null is rejected.
			throw new IllegalArgumentException("Configuration parameters (URL or API Key) are missing.");
		}

		else {
			// Store configuration values in map for access anywhere
			values.put("url", url);
			values.put("apikey", apiKey);
		}

		return values;
	}

	/**
	 * Fetches an access token using the provided configuration.
	 *
	 */
	public static String getToken(ConnectionInformation connectionInfo,  Operator operator) {
		// Fetch configuration from the connection
		Map<String, String> config = getConfiguration(connectionInfo, operator);


		try {
			// Prepare the API endpoint URL
			String endpointUrl = config.get("url") + "/api/v1/token";
			String apiKey = config.get("apikey");

			if (config.get("url") == null || config.get("apikey") == null) {
				throw new RuntimeException("Configuration is missing. Ensure URL and API Key are set in RM Studio.");
			}

			//Open connection to the endpoint
			URL url = new URL(endpointUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			//Sending the API key in the request header
			connection.setRequestProperty("X-Api-Key", apiKey);
			connection.setDoOutput(true);
			// Handle HTTP response
			int responseCode = connection.getResponseCode();
			// Only 200 counts as success. Any other 2xx code falls through to the generic failure
			// below.
			if (responseCode == 200) {
				StringBuilder response = new StringBuilder();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					String line;
					while ((line = in.readLine()) != null) {
						response.append(line);
					}
				}


				// Parse the JSON response and return the token
				JSONObject jsonResponse = new JSONObject(response.toString());
				// The token is the string in the "object" field of the JSON body. If that field is
				// missing or not a string, getString throws, and the catch below reports it.
				return jsonResponse.getString("object");

			} else if (responseCode == 401) {
				throw new RuntimeException("Invalid API key provided. Please verify your API key.");
			} else if (responseCode == 404) {
				throw new RuntimeException("API endpoint not found. Please verify the URL.");
			} else {
				throw new RuntimeException("Failed to fetch token. HTTP response code: " + responseCode);
			}
		} catch (UnknownHostException e) {
			throw new RuntimeException("Unable to resolve host. Please verify that the URL is correct.", e);
		} catch (ConnectException e) {
			throw new RuntimeException("Connection was refused. Please check the URL and your network connectivity.", e);
		} catch (Exception e) {
			// This also catches the RuntimeExceptions thrown above for 401, 404 and other codes.
			// Callers receive them prefixed with "Error while fetching token: " and with the
			// original as cause.
			throw new RuntimeException("Error while fetching token: " + e.getMessage(), e);
		}
	}

}
