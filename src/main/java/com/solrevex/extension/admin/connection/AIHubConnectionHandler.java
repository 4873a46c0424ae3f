package com.solrevex.extension.admin.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * The AI Hub connection type: group {@code aihub} with {@code server_url}, {@code authentication}
 * ({@code basic_auth}: {@code user_name} and {@code password}; {@code token}: an offline {@code token} of the identity
 * provider).
 */
public class AIHubConnectionHandler implements ConnectionHandler {

	public static final String TYPE = "admin:aihub";

	private static final AIHubConnectionHandler INSTANCE = new AIHubConnectionHandler();

	public static AIHubConnectionHandler getInstance() {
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
		builder.withKeys(AIHubConnectionManager.GROUP, Arrays.asList(ParameterUtility.getCPBuilder("server_url").build(),
				ParameterUtility.getCPBuilder("authentication").withValue(AIHubConnectionManager.BASIC_AUTH).build(),
				ParameterUtility.getCPBuilder("user_name").build(),
				ParameterUtility.getCPBuilder("password", true).build(),
				ParameterUtility.getCPBuilder("token", true).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		ConnectionConfiguration config = connection.getConfiguration();
		Map<String, String> errors = new HashMap<>();
		String group = AIHubConnectionManager.GROUP + ".";
		for (String key : AIHubConnectionManager.TOKEN.equals(config.getValue(group + "authentication"))
				? new String[]{"server_url", "token"} : new String[]{"server_url", "user_name", "password"}) {
			if (StringUtils.isBlank(config.getValue(group + key))) {
				errors.put(group + key, ParameterUtility.VALIDATION_REQUIRED);
			}
		}
		return errors.isEmpty() ? ValidationResult.success("admin.aihub.validation.success")
				: ValidationResult.failure("admin.aihub.validation.failure", errors);
	}

	/** Asks the server's version, then its first job with the connection's authentication. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		ValidationResult validation = validate(testContext.getSubject());
		if (validation.getType() != ValidationResult.Type.SUCCESS) {
			return TestResult.failure("admin.aihub.test.failure", String.join(", ", validation.getParameterErrorMap().keySet()));
		}
		try {
			AIHubConnectionManager manager = new AIHubConnectionManager(new ConnectionInformationContainerIOObject(testContext.getSubject()));
			Request request = manager.addAuthentication(new Request.Builder().url(manager.getAIHubUrl()
					+ RestUtility.getEndpointPath(RequestPath.JOBS, manager.getServerVersion()) + "?page=0&size=1")).build();
			try (Response response = new OkHttpClient().newCall(request).execute()) {
				return response.isSuccessful() ? TestResult.success("admin.aihub.test.success")
						: TestResult.failure("admin.aihub.test.failure", response.code() + " " + response.message());
			}
		} catch (Exception e) {
			return TestResult.failure("admin.aihub.test.failure", e.getMessage());
		}
	}
}
