/*
 * Defines the Yassos connection type. New connections get an "account" group with auth URL, user
 * and key. validate checks those values without network access, while test and getClient actually
 * sign in. getClient sends one GET to the auth URL with user and key as X-Auth-User and X-Auth-Key
 * headers, then returns a client holding the storage URL and token from the response headers
 * together with the same HttpClient for later requests. Both validate and getClient read the
 * values through the value-provider registry's injectValues.
 */
package com.solrevex.extension.yassos_connector.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.operator.Operator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The handler of the connection type {@code yassos_connector:yassos}: an object store account signed in with the
 * v1 authentication of the OpenStack Swift API (auth URL, user, key).
 */
public class YassosAccountHandler implements ConnectionHandler {

	public static final String TYPE = "yassos_connector:yassos";

	public static final String GROUP = "account";

	public static final String KEY_AUTH_URL = "auth_url";

	public static final String KEY_USER = "user";

	public static final String KEY_KEY = "key";

	/**
	 * Applied both as the client's connect timeout and as the sign-in request's timeout.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	@Override
	public void initialize() {
	}

	@Override
	public boolean isInitialized() {
		// The handler needs no setup, so it reports itself ready at once and initialize does
		// nothing.
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, TYPE);
		builder.withKeys(GROUP, Arrays.asList(ParameterUtility.getCPBuilder(KEY_AUTH_URL, false).build(),
				ParameterUtility.getCPBuilder(KEY_USER, false).build(),
				ParameterUtility.getCPBuilder(KEY_KEY, true).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	/**
	 * The auth URL must be an http(s) URL; user and key must be given.
	 */
	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		if (connection == null) {
			return ValidationResult.nullable();
		}
		// Values are keyed as group, dot, key, e.g. "account.auth_url"; no operator is passed
		// here.
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false);
		// LinkedHashMap keeps the errors in the order checked: auth URL, then user, then key.
		Map<String, String> errors = new LinkedHashMap<>();
		String url = values.get(GROUP + "." + KEY_AUTH_URL);
		if (StringUtils.isBlank(url)) {
			errors.put(GROUP + "." + KEY_AUTH_URL, ParameterUtility.VALIDATION_REQUIRED);
		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			errors.put(GROUP + "." + KEY_AUTH_URL, "validation.invalid_url");
		}
		for (String key : new String[] { KEY_USER, KEY_KEY }) {
			if (StringUtils.isBlank(values.get(GROUP + "." + key))) {
				errors.put(GROUP + "." + key, ParameterUtility.VALIDATION_REQUIRED);
			}
		}
		return errors.isEmpty() ? ValidationResult.success("yassos.validation.success")
				: ValidationResult.failure("yassos.validation.failure", errors);
	}

	/**
	 * Signs in.
	 */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		if (testContext.getSubject() == null) {
			return TestResult.nullable();
		}
		// Signing in is the test: getClient throws unless the store answered 2xx with both
		// headers, and try-with-resources closes the client at once.
		try (YassosConnectorClient client = getClient(testContext.getSubject(), null)) {
			return TestResult.success("yassos.test.success");
		} catch (YassosConnectorException | IOException e) {
			// IOException must be caught because close declares it.
			return TestResult.failure("yassos.test.failure", e.getMessage());
		}
	}

	/**
	 * Signs in with the connection's auth URL, user and key and returns the session.
	 */
	public static YassosConnectorClient getClient(ConnectionInformation connection, Operator operator)
			throws YassosConnectorException {
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
		String authUrl = values.get(GROUP + "." + KEY_AUTH_URL);
		if (StringUtils.isBlank(authUrl)) {
			throw new YassosConnectorException("The connection names no auth URL.");
		}
		HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
		HttpResponse<String> response;
		try {
			// URI.create throws IllegalArgumentException on a malformed URL, which is caught below
			// and reported as a sign-in failure just like a network error.
			response = httpClient.send(HttpRequest.newBuilder(URI.create(authUrl.trim()))
					.timeout(TIMEOUT)
					.header("X-Auth-User", StringUtils.defaultString(values.get(GROUP + "." + KEY_USER)))
					.header("X-Auth-Key", StringUtils.defaultString(values.get(GROUP + "." + KEY_KEY)))
					.GET().build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | IllegalArgumentException e) {
			throw new YassosConnectorException("Cannot sign in at the object store: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, since it is cleared when InterruptedException is
			// thrown, so callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new YassosConnectorException("Interrupted while signing in", e);
		}
		String storageUrl = response.headers().firstValue("X-Storage-Url").orElse(null);
		String token = response.headers().firstValue("X-Auth-Token").orElse(null);
		// Integer division by 100 accepts any status from 200 to 299; for example, 204 gives 2. A
		// 2xx answer lacking either header still fails, since the client needs both.
		if (response.statusCode() / 100 != 2 || storageUrl == null || token == null) {
			throw new YassosConnectorException("Signing in at the object store failed with status " + response.statusCode());
		}
		return new YassosConnectorClient(httpClient, storageUrl, token);
	}
}
