/*
 * Plugs the Sharepoint connection type into the connection framework. It builds new connection
 * settings with five keys in the basic group and checks that each key has a value. It tests a
 * connection by copying all parameter values into a map and asking a pooled SharepointAppClient to
 * look up the site id. Validation and testing both return the nullable result when given no
 * connection or no configuration, and the test turns each failure into a failure result instead of
 * throwing.
 */
package com.solrevex.extension.sharepoint.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.constants.SharepointConstants;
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
 * Holds no state, so initialize has nothing to do and isInitialized always reports true.
 */
public class SharepointConnectionHandler implements ConnectionHandler {

    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());
        // The client secret is the only key built with true as the second flag; the url key is
        // pre-filled with the URL_VALUE template, of which getSiteID later uses only the host.
        confBuilder.withKeys(SharepointConstants.SETUP_GROUP, Arrays.asList( //
                ParameterUtility.getCPBuilder(SharepointConstants.KEY_CLIENT_ID, false).build(), //
                ParameterUtility.getCPBuilder(SharepointConstants.KEY_CLIENT_SECRET, true).build(), //
                ParameterUtility.getCPBuilder(SharepointConstants.KEY_TENANT_ID, false).build(), //
                ParameterUtility.getCPBuilder(SharepointConstants.KEY_SITE_NAME, false).build(), //
                ParameterUtility.getCPBuilder(SharepointConstants.KEY_URL, false).withValue(SharepointConstants.URL_VALUE).build()));

        ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
        return infBuilder.build();
    }

    @Override
    public void initialize() {
        // no initialization required
    }

    @Override
    public boolean isInitialized() {
        // no initialization required
        return true;
    }

    @Override
    public String getType() {
        // The plugin entry point registers the default GUI provider under this same TYPE, so
        // handler and GUI share one identifier.
        return SharepointConstants.TYPE;
    }

    @Override
    public ValidationResult validate(ConnectionInformation connectionInformation) {
        if (connectionInformation == null) {
            return ValidationResult.nullable();
        }
        ConnectionConfiguration configuration = connectionInformation.getConfiguration();
        if (configuration == null) {
            return ValidationResult.nullable();
        }
        // Insertion order keeps the errors in the order of the checks below; a key reported twice
        // keeps its first position and its latest message.
        Map<String, String> errors = new LinkedHashMap<>();
        BiConsumer<String, String> errorCollector = errors::put;

        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_URL, configuration, errorCollector);
        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_CLIENT_ID, configuration, errorCollector);
        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_CLIENT_SECRET, configuration, errorCollector);
        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_TENANT_ID, configuration, errorCollector);
        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_SITE_NAME, configuration, errorCollector);
        ParameterUtility.validateParameterValue(SharepointConstants.SETUP_GROUP, SharepointConstants.KEY_URL, configuration, errorCollector);

        // Success only when no check reported anything; otherwise all collected messages go back
        // with the failure.
        return errors.isEmpty() ? ValidationResult.success("validation.success") : ValidationResult.failure("validation.failed", errors);
    }

    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testExecutionContext) {
        if (testExecutionContext == null || testExecutionContext.getSubject() == null){
            return TestResult.nullable();
        }

        ConnectionConfiguration config = testExecutionContext.getSubject().getConfiguration();
        if (config == null) {
            return TestResult.nullable();
        }
        Map<String, String> connectionDetails = new HashMap<>();
        // Every parameter key is copied as it stands; SharepointAppClient reads values under names
        // built by getBasicProperty, such as basic.url for KEY_URL.
        for (String key: config.getAllParameterKeys()){
            connectionDetails.put(key, config.getValue(key));
        }
        try {
            // Taken from the static pool, so a test reuses an earlier client whenever tenant id,
            // client id, secret, site name and site url match.
            SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
            appClient.testConnection();
            return new TestResult(TestResult.ResultType.SUCCESS, "sharepoint.test_connection.success", Collections.emptyMap());
        } catch (InvalidConfigurationException e) {
            LogService.getRoot().log(Level.WARNING, "Sharepoint connection test failed", e.getCause());

            // Walks down to the innermost cause, which testConnection always supplies: if the
            // exception wraps a ClientException that wraps an IOException, the first pass reaches
            // the ClientException, whose cause is not null, so the loop moves on to the
            // IOException, whose null cause ends it, and that message is shown.
            Throwable rootCause = e;
            do {
                rootCause = rootCause.getCause();
            } while (rootCause.getCause() != null);

            return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure", Collections.emptyMap(), rootCause.getMessage());
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Unexpected error while testing Sharepoint connection", e);

            return new TestResult(TestResult.ResultType.FAILURE, "sharepoint.test_connection.failure_other", Collections.emptyMap(), e.getMessage());
        }
    }
}
