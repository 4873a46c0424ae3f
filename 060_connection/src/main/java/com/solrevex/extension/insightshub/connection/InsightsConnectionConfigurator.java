package com.solrevex.extension.insightshub.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.insightshub.client.TokenClient;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Connection configurator for Insights Tokens.
 */
public class InsightsConnectionConfigurator implements ConnectionHandler {


    /** type id for the connection */
    public static final String TYPE_ID = "cloud-insights";
    /** group id for the basic configuration group of parameters */
    public static final String GROUP_BASIC = "basic";
    /** Name of the tenant parameter (without the group prefix) */
    public static final String PARAMETER_TENANT = "tenant";
    /** Name of the Insights username parameter (without the group prefix) */
    public static final String PARAMETER_USERNAME = "username";
    /** Name of the Insights password parameter (without the group prefix) */
    public static final String PARAMETER_PASSWORD = "password";


    @Override
        public String getType() {
        return TYPE_ID;
    }

    @Override
    public ConnectionInformation createNewConnectionInformation(final String name) {
        ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());
        // All three keys go into the "basic" group, and only the password is built with the flag
        // set to true.
        confBuilder.withKeys(GROUP_BASIC, Arrays.asList(ParameterUtility.getCPBuilder(PARAMETER_TENANT, false).build(),
                ParameterUtility.getCPBuilder(PARAMETER_USERNAME, false).build(), ParameterUtility.getCPBuilder(PARAMETER_PASSWORD, true).build()));
        ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(confBuilder.build());
        return infoBuilder.build();
    }

    @Override
    public void initialize() {
        // No initialization required
    }

    @Override
    public boolean isInitialized() {
        // This always returns true because initialize has nothing to set up.
        return true;
    }

    @Override
    public ValidationResult validate(final ConnectionInformation connectionInformation) {

        if (connectionInformation == null) {
            // A null connection yields a nullable result rather than an exception.
            return ValidationResult.nullable();
        }
        ConnectionConfiguration config = connectionInformation.getConfiguration();

        Map<String, String> parameterErrors = new HashMap<>();
        // Validate required parameters
        String[] params = {
                PARAMETER_TENANT,
                PARAMETER_USERNAME,
                PARAMETER_PASSWORD
        };
        for (String param : params) {
            // The error map is keyed like the configuration keys, e.g. "basic.tenant", so each
            // error attaches to its own field.
            String fullParamKey = GROUP_BASIC + "." + param;
            String value = getParameterValue(config, GROUP_BASIC, param);
            // A missing parameter (null from getParameterValue) and a whitespace-only value are
            // both treated as empty.
            if (value == null || value.trim().isEmpty()) {
                parameterErrors.put(fullParamKey, ConnectionI18N.getValidationErrorMessage("validation.parameter_empty", TYPE_ID, GROUP_BASIC, param));
            } else {
                // Additional validation for special parameters
                String trimmedValue = value.trim();
                boolean valid = PARAMETER_PASSWORD.equals(param) || trimmedValue.matches("[a-zA-Z0-9._@-]+");
                if (!valid) {
                    parameterErrors.put(fullParamKey, ConnectionI18N.getValidationErrorMessage("validation.parameter_invalid", TYPE_ID, GROUP_BASIC, param));
                }
            }
        }
        // Errors for all three parameters are collected before returning, so one result reports
        // every bad field at once.
        if (!parameterErrors.isEmpty()) {
            return ValidationResult.failure("validation.failed", parameterErrors);
        }
        return ValidationResult.success("validation.success");
    }

    @Override
    public TestResult test(final TestExecutionContext<ConnectionInformation> testContext) {

        if (testContext == null || testContext.getSubject() == null) {
            // A missing context or subject is reported as nullable, the same way validate handles
            // null.
            return TestResult.nullable();
        }
        // Perform actual connection test
        ValidationResult validation = validate(testContext.getSubject());
        // A failed validation ends the test before any network call, so empty or rejected values
        // never reach TokenClient.
        if (validation.getType() == TestResult.ResultType.FAILURE) {
            return TestResult.failure(validation.getMessageKey(), validation.getParameterErrorMessages(), validation.getArguments());
        }
        ConnectionConfiguration config = testContext.getSubject().getConfiguration();
        try {
            String tenant = getParameterValue(config, GROUP_BASIC, PARAMETER_TENANT).trim();
            String username = getParameterValue(config, GROUP_BASIC, PARAMETER_USERNAME).trim();
            String password = getParameterValue(config, GROUP_BASIC, PARAMETER_PASSWORD);
            boolean success = testInsightsConnection(tenant, username, password);
            if (success) {
                return TestResult.success("test.success");
            } else {
                LogService.getRoot().log(Level.WARNING, () -> "Connection test for '" +
                        testContext.getSubject().getConfiguration().getName() + "' failed.");
                // This is reached when the token comes back null or blank without an exception.
                return TestResult.failure("test.connection_failed", "Could not acquire access token with provided credentials.");
            }
        } catch (InsightsClientException e) {
            // A client exception becomes a failure result carrying its localized message, so test
            // never throws it to the caller.
            LogService.getRoot().log(Level.WARNING, e, () -> "Connection test for '" +
                    testContext.getSubject().getConfiguration().getName() + "' failed.");
            return TestResult.failure("test.connection_failed", e.getLocalizedMessage());
        }
    }

    /**
     * Helper to get the value of the specified parameter from the configuration.
     * 
     * If the parameter is not found, returns {@code null}.
     *
     * @param config
     *            the connection configuration
     * @param group
     *            the group id
     * @param parameterName
     *            the name of the parameter (without the prefix for the group)
     * @return the value as string
     */
    private String getParameterValue(ConnectionConfiguration config, String group, String parameterName) {
        String fullParameterKey = group + "." + parameterName;
        ConfigurationParameter parameter = config.getParameter(fullParameterKey);
        // Callers must handle null, which is returned when the key is absent from the
        // configuration.
        return parameter != null ? parameter.getValue() : null;
    }


    /**
     * Tests the connection to the REST-API with the given tenant and credentials.
     *
     * @param tenant the tenant to connect to
     * @param username the username to use
     * @param password the password to use
     * @return {@code true} if a non-empty access token could be acquired
     * @throws com.solrevex.extension.insightshub.client.exception.InsightsClientException if acquiring the token fails
     */
    private boolean testInsightsConnection(String tenant, String username, String password) throws InsightsClientException {
        String accessToken = TokenClient.acquireAccessToken(tenant, username, password);
        // A whitespace-only token counts as no token.
        return accessToken != null && !accessToken.trim().isEmpty();
    }
}
