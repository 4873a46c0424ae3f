/*
 * Lets the host create, check and try SMB connections. createNewConnectionInformation lays out the
 * setup group's three keys; validate and test both resolve the stored values through the value
 * provider registry into a flat map, then validate only parses the URL while test opens a real
 * share. Failures come back as result objects, not exceptions.
 */
package com.solrevex.extension.smb.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.smb.base.ConnectionUtil;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.constants.SmbConstants;
import com.solrevex.extension.smb.operator.SmbClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The handler of the connection type {@code smb:ntlm}: the share's URL, the user name and the password.
 */
public class SMBConnectionHandler implements ConnectionHandler {

	/**
	 * The flat key of the URL in the injected value map, as ConnectionUtil.matchUrl reads it, and
	 * the key the validation error is filed under.
	 */
	private static final String KEY_URL = SmbConstants.SETUP_GROUP + "." + SmbConstants.KEY_URL;

	@Override
	public void initialize() {
	}

	@Override
	public boolean isInitialized() {
		// Nothing to set up, so the handler counts as ready from the start.
		return true;
	}

	@Override
	public String getType() {
		return SmbConstants.TYPE;
	}

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, getType());
		builder.withKeys(SmbConstants.SETUP_GROUP, Arrays.asList(
				ParameterUtility.getCPBuilder(SmbConstants.KEY_URL, false).build(),
				ParameterUtility.getCPBuilder(SmbConstants.KEY_USERNAME, false).build(),
				ParameterUtility.getCPBuilder(SmbConstants.KEY_PASSWORD, true).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	/**
	 * The URL must name a server and a share ({@link SmbConstants#URL_REGEX}).
	 */
	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		if (connection == null) {
			return ValidationResult.nullable();
		}
		try {
			// Values are injected first so a URL coming from a value provider is checked rather
			// than the raw stored entry; only a failed match matters, the matcher itself is
			// dropped.
			ConnectionUtil.matchUrl(ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false));
		} catch (InvalidConfigurationException e) {
			return ValidationResult.failure("smb.validation.invalid_url",
					Collections.singletonMap(KEY_URL, SmbConstants.MISSING_CONFIGURATION_VALUE));
		}
		return ValidationResult.success("smb.validation.success");
	}

	/**
	 * Signs in and opens the share.
	 */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		ConnectionInformation connection = testContext.getSubject();
		if (connection == null) {
			return TestResult.nullable();
		}
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false);
		// The share is closed at once and the client by try-with-resources, so a test leaves no
		// session open; any exception becomes the failure message.
		try (SmbClient client = new SmbClient()) {
			client.getShare(values).close();
		} catch (Exception e) {
			return TestResult.failure("smb.test.failure", e.getMessage());
		}
		return TestResult.success("smb.test.success");
	}
}
