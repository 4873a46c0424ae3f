/*
 * Defines the RTSA connection type. It builds new connections with an empty server address,
 * authentication preset to none, and blank user name and password. It checks a connection's values
 * and tests the connection against the server. Every value is read by its full key, which is the
 * group, a dot and the name, for example rtsa.server_url. Validation runs first inside the test,
 * so a connection with a blank address, an address without a trailing slash or a blank
 * authentication value never reaches the server.
 */
package com.solrevex.extension.admin.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.admin.operator.rtsa.RTSAApiManager;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The RTSA connection type: group {@code rtsa} with {@code server_url} (ending with '/'), {@code authentication}
 * ({@code basic_auth} or {@code none}), {@code user_name} and {@code password}.
 */
public class RTSAConnectionHandler implements ConnectionHandler {

	public static final String TYPE = "admin:rtsa";
	public static final String GROUP = "rtsa";

	/**
	 * Created eagerly when the class loads. The handler holds no state and initialize does
	 * nothing, which is why isInitialized can always report true.
	 */
	private static final RTSAConnectionHandler INSTANCE = new RTSAConnectionHandler();

	public static RTSAConnectionHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void initialize() {
		// nothing to initialize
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
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, TYPE);
		builder.withKeys(GROUP, Arrays.asList(ParameterUtility.getCPBuilder("server_url").build(),
				ParameterUtility.getCPBuilder("authentication").withValue("none").build(),
				ParameterUtility.getCPBuilder("user_name").build(),
				ParameterUtility.getCPBuilder("password", true).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		Map<String, String> errors = new HashMap<>();
		String url = connection.getConfiguration().getValue(GROUP + ".server_url");
		if (StringUtils.isBlank(url) || !url.endsWith("/")) {
			errors.put(GROUP + ".server_url", "URL does not end with /");
		}
		if (StringUtils.isBlank(connection.getConfiguration().getValue(GROUP + ".authentication"))) {
			errors.put(GROUP + ".authentication", ParameterUtility.VALIDATION_REQUIRED);
		}
		// The error map is keyed by full parameter key. It is empty only when both checks passed,
		// and then the success result is chosen.
		return errors.isEmpty() ? ValidationResult.success("admin.rtsa.validation.success")
				: ValidationResult.failure("admin.rtsa.validation.failure", errors);
	}

	/** Lists the deployments of the server. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		if (validate(testContext.getSubject()).getType() != ValidationResult.Type.SUCCESS) {
			return TestResult.failure("admin.rtsa.test.failure", "URL does not end with /");
		}
		try {
			// Listing the deployments shows that the connection reaches the server. The returned
			// list is discarded. An OperatorException or any RuntimeException from the call
			// becomes a failure result carrying its message instead of leaving the test.
			RTSAApiManager.getDeployments(new ConnectionInformationContainerIOObject(testContext.getSubject()));
			return TestResult.success("admin.rtsa.test.success");
		} catch (OperatorException | RuntimeException e) {
			return TestResult.failure("admin.rtsa.test.failure", e.getMessage());
		}
	}
}
