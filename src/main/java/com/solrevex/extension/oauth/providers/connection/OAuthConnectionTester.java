/*
 * Tests an OAuth client connection. It first checks for a configuration with a non-blank
 * basic.provider_type, then runs the authorization flow. The flow goes through an injected
 * OAuthFlowService when one was given; otherwise it goes through OAuthFlowServiceRegistry, which
 * receives the whole connection rather than just its configuration.
 */
package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.TestResult;
import com.solrevex.extension.oauth.providers.OAuthConnectionConfig;

import java.util.Optional;

public class OAuthConnectionTester {

    static final String I18N_KEY_NO_CONFIGURATION = "test.no_configuration";
    static final String I18N_KEY_NO_PROVIDER_SELECTED = "test.no_provider_selected";
    static final String I18N_KEY_NO_FLOW_SERVICE = "test.no_flow_service";

    private final OAuthFlowService flowService;

    /**
     * Leaving flowService null selects the registry path in executeOAuthFlow for every test.
     */
    public OAuthConnectionTester() {
        this.flowService = null; // Use static registry
    }

    /**
     * A non-null service given here replaces the registry lookup for every test run by this
     * instance.
     */
    public OAuthConnectionTester(OAuthFlowService flowService) {
        this.flowService = flowService;
    }

    /**
     * Tests the connection by executing OAuth authorization flow.
     *
     * @param connectionInformation the connection information to test
     * @return the {@link TestResult} with success or failure details
     */
    public TestResult test(final ConnectionInformation connectionInformation) {
        // A null connection yields TestResult.nullable, and the configuration is never read.
        return Optional.ofNullable(connectionInformation)
                .map(this::testConnection)
                .orElse(TestResult.nullable());
    }

    TestResult testConnection(final ConnectionInformation connectionInformation) {
        ConnectionConfiguration configuration = connectionInformation.getConfiguration();
        if (configuration == null) {
            return TestResult.failure(I18N_KEY_NO_CONFIGURATION);
        }

        String providerType = configuration.getValue(OAuthConnectionConfig.GROUP_BASIC + "." + OAuthConnectionConfig.PARAM_PROVIDER_TYPE);
        // Whitespace-only values count as blank, so a value of two spaces fails with the
        // no-provider key just as null does.
        if (isBlank(providerType)) {
            return TestResult.failure(I18N_KEY_NO_PROVIDER_SELECTED);
        }

        return executeOAuthFlow(connectionInformation, configuration);
    }

    private TestResult executeOAuthFlow(ConnectionInformation connectionInformation,
                                        ConnectionConfiguration configuration) {
        if (flowService != null) {
            // The injected service receives only the configuration, not the surrounding connection
            // information.
            return flowService.testOAuthConnection(configuration);
        } else {
            // Use registered service via registry
            return OAuthFlowServiceRegistry.INSTANCE.testOAuthConnection(connectionInformation);
        }
    }

    /**
     * Same rule as the validator's isBlank: null, empty and whitespace-only strings are all blank.
     */
    boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
