package com.solrevex.extension.piweb.connection;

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
import com.solrevex.extension.piweb.client.WebApiClient;
import com.solrevex.extension.piweb.client.WebApiException;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

/**
 * Handles the creation, validation and testing of a connection to PI Web API.
 *
 */
public class WebApiConnectionHandler implements ConnectionHandler {

	/** The type id of the connection handler. */
	public static final String TYPE = "piweb:apiconnection";
	/** The setup key. */
	public static final String SETUP_GROUP = "basic";

	/** The parameter key of the endpoint url. Must be set. */
	public static final String KEY_ENDPOINT = "endpoint";
	/** The parameter key of the root path. Optional. */
	public static final String KEY_PATH = "root_path";
	/** The parameter key of the authentication method. */
	public static final String KEY_AUTH = "auth_method";
	/** The parameter key of the user for basic authentication. */
	public static final String KEY_USER = "user";
	/** The parameter key of the password for basic authentication. */
	public static final String KEY_SECRET = "password";
	/** The parameter key of the trust strategy. */
	public static final String KEY_SSL_TRUST = "trust_strategy";
	/** The parameter key of the host verification setting. */
	public static final String KEY_SSL_HOST = "host_verification";

	/** Key-value for auth method none. */
	public static final String VALUE_AUTH_NONE = "none";
	/** Key-value for basic authentication. */
	public static final String VALUE_AUTH_BASIC = "basic";
	/** Key-value for windows authentication. */
	public static final String VALUE_AUTH_WINDOWS = "windows";
	/** Key-value for windows single sign-on. */
	public static final String VALUE_AUTH_WINDOWS_SSO = "windows-sso";

	/** Key-value for using system trust store settings. */
	public static final String VALUE_SSL_TRUST_SYSTEM = "system";
	/** Key-value for allowing self-signed certificates. */
	public static final String VALUE_SSL_TRUST_SELF_SIGNED = "self-signed";
	/** Key-value for trusting all certificates. */
	public static final String VALUE_SSL_TRUST_ALL = "all";

	/**
	 * Create the connection information for the webapi connection.
	 *
	 * @param connectionName
	 * 		name of the connection
	 * @return a new web api connection information
	 */
	@Override
	public ConnectionInformation createNewConnectionInformation(String connectionName) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(connectionName, getType());

		// Defaults here must match the lookup defaults in ConnectionUtils.getClient: none, system,
		// "true".
		List<ConfigurationParameter> setupParams = Arrays.asList(
				ParameterUtility.getCPBuilder(KEY_ENDPOINT, false).build(),
				ParameterUtility.getCPBuilder(KEY_PATH, false).build(),
				ParameterUtility.getCPBuilder(KEY_AUTH, false).withValue(VALUE_AUTH_NONE).build(),
				ParameterUtility.getCPBuilder(KEY_USER, false).disable().build(),
				ParameterUtility.getCPBuilder(KEY_SECRET, true).disable().build(),
				ParameterUtility.getCPBuilder(KEY_SSL_TRUST, false).withValue(VALUE_SSL_TRUST_SYSTEM).build(),
				ParameterUtility.getCPBuilder(KEY_SSL_HOST, false).withValue("true").build()
		);
		// Registering under SETUP_GROUP makes the keys "basic.<key>", which is the form fullKey
		// produces.
		confBuilder.withKeys(SETUP_GROUP, setupParams);

		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
		return infBuilder.build();
	}

	// Nothing to initialize.
	@Override
	public void initialize() {}

	/**
	 * Returns true as we don't want to initialize anything.
	 */
	@Override
	public boolean isInitialized() {
		// Nothing needs initializing, so the handler always counts as initialized.
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Everything is valid.
	 *
	 * @param object
	 * 		the connection information object
	 * @return new validation result (success)
	 */
	@Override
	public ValidationResult validate(ConnectionInformation object) {
		// Always succeeds. Bad settings only surface through test.
		return ValidationResult.success("webapi.validation.success");
	}

	// Test connection

	/**
	 * Tests the connection.
	 *
	 * @param testContext
	 * 		the context storing config
	 * @return the testing result
	 */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {

		// get parameters from context and check if auth type available
		ConnectionConfiguration config = testContext.getSubject().getConfiguration();
		// The map keeps the group-prefixed keys that ConnectionUtils.lookup expects.
		Map<String, String> connection = new HashMap<>();
		for (String key : config.getAllParameterKeys()) {
			connection.put(key, config.getValue(key));
		}
		// Checked before a client is built, so an unavailable Windows SSO gives its own failure
		// message.
		if (VALUE_AUTH_WINDOWS_SSO.equals(connection.get(fullKey(KEY_AUTH)))) {
			if (!WebApiClient.isWinAuthAvailable()) {
				return TestResult.failure("webapi.test.failure", "Windows authentication unavailable.");
			}
		}

		// try to connect
		try (WebApiClient client = ConnectionUtils.getClient(connection, null)){
			String version = client.getApiVersion();
			return new TestResult(TestResult.ResultType.SUCCESS, "webapi.test.success", Collections.emptyMap(), version);
		} catch (WebApiException e) {
			LogService.getRoot().log(Level.WARNING, "PI Web API rejected request.", e);
			return TestResult.failure("webapi.test.failure", e.getMessage());
		} catch (SSLException e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to establish a secure connection (SSL).", e);
			return TestResult.failure("webapi.test.ssl_failure");
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Communication with PI Web API failed.", e);
			return TestResult.failure("webapi.test.generic_failure");
		}
	}

	/**
	 * Returns the key for parameter lookup
	 *
	 * @param localKey
	 * 		{@link #KEY_ENDPOINT}, {@link #KEY_AUTH} or one of the other keys
	 * @return the local key, extended by {@link #SETUP_GROUP} to a global key usable for parameter lookup
	 */
	public static String fullKey(String localKey) {
		// E.g. fullKey("user") gives "basic.user".
		return SETUP_GROUP + "." + localKey;
	}

}
