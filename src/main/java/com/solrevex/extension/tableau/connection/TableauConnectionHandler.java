/*
 * Registers the server connection type: it creates new connections with a fixed set of setup
 * parameters, reports them valid without checks, and tests them by signing in and out with a web
 * client. The static lookups turn a flat map of group-prefixed parameter values into an endpoint
 * and sign-in credentials; test builds that map from the stored configuration, and other callers
 * can pass their own.
 */
package com.solrevex.extension.tableau.connection;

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
import com.solrevex.extension.tableau.webclient.ServerApiException;
import com.solrevex.extension.tableau.webclient.TableauClient;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class TableauConnectionHandler implements ConnectionHandler {

	public static final String TYPE = "tableau:server";

	/**
	 * Group holding every parameter; lookup prefixes keys with it, e.g. "basic.endpoint".
	 */
	static final String SETUP_GROUP = "basic";

	static final String KEY_ENDPOINT = "endpoint";
	static final String KEY_AUTH_METHOD = "authentication-method";
	static final String KEY_USER = "user";
	static final String KEY_SECRET = "secret";
	static final String KEY_PAT_NAME = "token-name";
	static final String KEY_PAT_SECRET = "token-secret";
	static final String KEY_CONTENT_URL = "contenturl";

	static final String METHOD_PERSONAL_ACCESS_TOKEN = "personal-access-token";
	static final String METHOD_USERNAME_PASSWORD = "username-password";

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, this.getType());
		// Username/password is the default method, so the two token parameters start disabled; the
		// GUI's listener toggles them when the method changes.
		confBuilder.withKeys(SETUP_GROUP, Arrays.<ConfigurationParameter>asList(
				ParameterUtility.getCPBuilder(KEY_ENDPOINT, false).build(),

				ParameterUtility.getCPBuilder(KEY_CONTENT_URL, false).build(),

				ParameterUtility.getCPBuilder(KEY_AUTH_METHOD, false)
						.withValue(METHOD_USERNAME_PASSWORD).build(),

				ParameterUtility.getCPBuilder(KEY_USER, false).build(),
				ParameterUtility.getCPBuilder(KEY_SECRET, true).build(),

				ParameterUtility.getCPBuilder(KEY_PAT_NAME, false).disable().build(),
				ParameterUtility.getCPBuilder(KEY_PAT_SECRET, true).disable().build()
		));
		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
		return infBuilder.build();
	}

	@Override
	public void initialize() {
		// no need, handler is always available
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		// Returns success for any input; nothing is read from the connection.
		return ValidationResult.success("tableau.server.validation.success");
	}

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {

		ConnectionConfiguration config = testContext.getSubject().getConfiguration();
		// Copies every configured key and value into a plain map so the shared static lookups can
		// read it.
		Map<String, String> connection = new HashMap<>();
		for (String key : config.getAllParameterKeys()) {
			connection.put(key, config.getValue(key));
		}

		// The client is closed by try-with-resources even when sign-in throws.
		try (TableauClient client = new TableauClient(lookupEndpoint(connection))) {
			client.signIn(lookupCredentials(connection));
			client.signOut();
			return TestResult.success("tableau.server.test.success");

		} catch (ServerApiException e) {
			LogService.getRoot().log(Level.WARNING, "Tableau Web API rejected the request.", e);
			return TestResult.failure("tableau.server.test.failure", e.getDetail());

		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Communication with Tableau Web API failed.", e);
			return TestResult.failure("tableau.server.test.generic_failure");
		}
	}

	public static String lookupEndpoint(Map<String, String> connection) {
		return lookup(connection, TableauConnectionHandler.KEY_ENDPOINT);
	}

	public static TableauClient.Credentials lookupCredentials(Map<String, String> connection) {
		String method = lookup(connection, TableauConnectionHandler.KEY_AUTH_METHOD);
		// lookup never returns null, so the string switch cannot throw a NullPointerException on a
		// missing method.
		switch (method) {
			case TableauConnectionHandler.METHOD_PERSONAL_ACCESS_TOKEN:
				return new TableauClient.Credentials(
						TableauClient.Method.PERSONAL_ACCESS_TOKEN,
						lookup(connection, TableauConnectionHandler.KEY_PAT_NAME),
						lookup(connection, TableauConnectionHandler.KEY_PAT_SECRET),
						lookup(connection, TableauConnectionHandler.KEY_CONTENT_URL)
				);
			case METHOD_USERNAME_PASSWORD:
			// An empty or unrecognized method falls through to username/password, matching the
			// default given to new connections.
			default:
				return new TableauClient.Credentials(
						TableauClient.Method.USERNAME_PASSWORD,
						lookup(connection, TableauConnectionHandler.KEY_USER),
						lookup(connection, TableauConnectionHandler.KEY_SECRET),
						lookup(connection, TableauConnectionHandler.KEY_CONTENT_URL)
				);

		}
	}

	/**
	 * Reads the value stored under the group-prefixed key and turns a missing value into an empty
	 * string, so callers never receive null.
	 */
	private static String lookup(Map<String, String> map, String key) {
		String value = map.get(TableauConnectionHandler.SETUP_GROUP + "." + key);
		return value == null ? "" : value;
	}
}
