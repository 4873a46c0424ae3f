/*
 * Defines the 'cloud-sharepoint' connection type: the parameters of a new connection, the checks
 * on them, and a live test. All parameters sit in the 'basic' group, so their full keys such as
 * 'basic.url' are the ones SharepointAppClient looks up. The test copies the configuration into a
 * flat map and passes it to SharepointAppClient.getClient, which may refresh a delegated token
 * into that map. It then asks for the site id. Failures become FAILURE results carrying a cause's
 * message.
 */
package com.solrevex.extension.sharepoint.connection;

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
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * Connection handler for Sharepoint connections
 */
public class SharepointConnectionHandler implements ConnectionHandler {

    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        // The boolean argument is true for clientSecret, accessToken and refreshToken.
        // expirationTime starts at '0', which SharepointAppClient treats as already expired, so a
        // delegated connection refreshes its token on first use.
        ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());
        // First group of parameters
        confBuilder.withKeys("basic",
                Arrays.asList(
                        ParameterUtility.getCPBuilder("authMethod", false).withValue("appFlow").build(),
                        ParameterUtility.getCPBuilder("clientId", false).build(),
                        ParameterUtility.getCPBuilder("clientSecret", true).build(),
                        ParameterUtility.getCPBuilder("clientTenantId", false).build(),
                        ParameterUtility.getCPBuilder("siteName", false).build(),
                        ParameterUtility.getCPBuilder("url", false).withValue("https://{company}.sharepoint.com").build(),
                        ParameterUtility.getCPBuilder("accessToken", true).disable().build(),
                        ParameterUtility.getCPBuilder("refreshToken", true).disable().build(),
                        ParameterUtility.getCPBuilder("expirationTime", false).disable().withValue("0").build()
                )
        );

        ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
        return infBuilder.build();
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getType() {
        // The type stored in each new configuration, and the one
        // PluginInitSharepointConnector.initGui registers the GUI provider under.
        return "cloud-sharepoint";
    }

    @Override
    public ValidationResult validate(ConnectionInformation connectionInformation) {
        //no connection information, mark as nullable
        if (connectionInformation == null) {
            return ValidationResult.nullable();
        }
        ConnectionConfiguration configuration = connectionInformation.getConfiguration();

        //no configuration, mark as nullable
        if (configuration == null) {
            return ValidationResult.nullable();
        }

        //check and record all problems in the following
        Map<String, String> errors = new LinkedHashMap<>();
        // The LinkedHashMap keeps errors in the order the checks run.
        BiConsumer<String, String> errorCollector = errors::put;
        ParameterUtility.validateParameterValue("basic", "authMethod", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "url", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "clientId", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "clientSecret", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "clientTenantId", configuration, errorCollector);

        // Read through getParameter, so a missing or blank authMethod counts as 'appFlow' and
        // needs no tokens.
        String authMethod = getParameter("basic", "authMethod", configuration);

        ParameterUtility.validateParameterValue("basic", "siteName", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "url", configuration, errorCollector);

        // Only the exact value 'delFlow' adds the token checks, while SharepointAppClient treats
        // every value other than 'appFlow' as delegated.
        if (authMethod.equals("delFlow")) {
            ParameterUtility.validateParameterValue("basic", "accessToken", configuration, errorCollector);
            ParameterUtility.validateParameterValue("basic", "refreshToken", configuration, errorCollector);
        }

        return errors.isEmpty() ?
                ValidationResult.success("validation.success") :
                ValidationResult.failure("validation.failed", errors);
    }

    /**
     * A null configuration, a missing parameter or a blank value all yield the literal 'appFlow';
     * a present value is returned untrimmed.
     */
    private String getParameter(String groupKey, String parameterKey, ConnectionConfiguration configuration) {
        if (configuration == null) {
            return "appFlow";
        }
        String fullKey = groupKey + "." + parameterKey;
        ConfigurationParameter parameter = configuration.getParameter(fullKey);
        if (parameter == null || parameter.getValue() == null || parameter.getValue().trim().isEmpty()) {
            return "appFlow";
        }
        return parameter.getValue();
    }

    /**
     * Testing method for Sharepoint connections
     */
    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testExecutionContext) {
        if (testExecutionContext == null || testExecutionContext.getSubject() == null) {
            return TestResult.nullable();
        }

        ConnectionInformation subject = testExecutionContext.getSubject();

        ConnectionConfiguration config = subject.getConfiguration();
        if (config == null) {
            return TestResult.nullable();
        }

        // Keys keep their full 'basic.x' form. The map is local, so a token refreshed by getClient
        // lands here and in the cached client, not in the stored configuration.
        Map<String, String> connectionDetails = new HashMap<>();

        for (String key : config.getAllParameterKeys()) {
            connectionDetails.put(key, config.getValue(key));
        }

        try {
            // May return a cached client built from the same settings. It can also throw
            // IOException, or NumberFormatException for a bad expirationTime, which the last catch
            // reports.
            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            appClient.testConnection();
            return new TestResult(TestResult.ResultType.SUCCESS, "sharepoint.test_connection.success", Collections.emptyMap());
        } catch (InvalidConfigurationException e) {
            LogService.getRoot().log(Level.WARNING, "Sharepoint connection test failed", e.getCause());
            // Walks down to the deepest cause. For an InvalidConfigurationException wrapping a
            // ClientException that wraps an IOException, the first pass takes the ClientException,
            // sees it still has a cause, and stops at the IOException, whose message is shown.
            Throwable rootCause = e;
            do {
                rootCause = rootCause.getCause();
            } while (rootCause.getCause() != null);
            return new TestResult(
                    TestResult.ResultType.FAILURE,
                    "sharepoint.test_connection.failure",
                    Collections.emptyMap(),
                    rootCause.getMessage()
            );
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Unexpected error while testing Sharepoint connection", e);
            return new TestResult(
                    TestResult.ResultType.FAILURE,
                    "sharepoint.test_connection.failure_other",
                    Collections.emptyMap(),
                    e.getMessage()
            );
        }
    }
}
