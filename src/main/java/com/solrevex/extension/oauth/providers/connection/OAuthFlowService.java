package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.TestResult;

/**
 * Service interface for OAuth flow operations that need access to UI components.
 */
public interface OAuthFlowService {
    
    /**
     * Tests an OAuth connection by executing the authorization flow.
     *
     * @param configuration the connection configuration
     * @return the test result
     */
    TestResult testOAuthConnection(ConnectionConfiguration configuration);
}
