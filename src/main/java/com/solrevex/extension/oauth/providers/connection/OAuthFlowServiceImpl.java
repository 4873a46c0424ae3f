/*
 * Runs an interactive OAuth authorization to test a client connection. It instantiates the
 * provider named by basic.provider_type, copies the connection's other non-null basic-group values
 * into it as value provider parameters, then opens the provider's OAuthFlowDialog on the Swing
 * event thread. The calling thread waits on a latch for up to five minutes. The test succeeds only
 * if the dialog produced credentials; every other outcome maps to a failure key.
 */
package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.gui.OAuthFlowDialog;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.extension.oauth.providers.OAuthConnectionConfig;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.tools.LogService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Implementation of OAuthFlowService that handles the actual OAuth flow with UI.
 */
public class OAuthFlowServiceImpl implements OAuthFlowService {

    /**
     * Upper bound, in minutes, on how long the caller blocks; after that the test fails with
     * test.timeout regardless of the dialog's state.
     */
    private static final int OAUTH_FLOW_TIMEOUT_MINUTES = 5;

    @Override
    public TestResult testOAuthConnection(ConnectionConfiguration configuration) {
        String providerType = configuration.getValue(OAuthConnectionConfig.GROUP_BASIC + "." + OAuthConnectionConfig.PARAM_PROVIDER_TYPE);

        if (providerType == null || providerType.trim().isEmpty()) {
            return TestResult.failure("test.no_provider_selected");
        }

        OauthValueProvider oauthProvider = OAuthProviderDiscovery.instantiateProvider(providerType);
        if (oauthProvider == null) {
            // Unlike the no-provider case, this failure passes the offending provider type along
            // with the key.
            return TestResult.failure("test.unknown_provider", providerType);
        }

        try {
            Map<String, ValueProviderParameter> parameterMap = buildParameterMap(configuration);
            // This uses setParameterMap with value provider parameters, whereas the value provider
            // handler calls setCPParameterMap with connection parameters.
            oauthProvider.setParameterMap(parameterMap);

            return executeOAuthFlow(oauthProvider, providerType);
            
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when await throws, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            LogService.getRoot().log(Level.SEVERE, () -> "OAuth authorization flow interrupted: " + e.getMessage());
            return TestResult.failure("test.oauth_interrupted");
            
        } catch (Exception e) {
            // Any other exception becomes a failure carrying its message; only the message is
            // logged, not the stack trace.
            LogService.getRoot().log(Level.SEVERE, () -> "OAuth authorization flow failed: " + e.getMessage());
            return TestResult.failure("test.oauth_error", e.getMessage());
        }
    }

    private Map<String, ValueProviderParameter> buildParameterMap(ConnectionConfiguration configuration) {
        Map<String, ValueProviderParameter> parameterMap = new HashMap<>();
        
        // Only basic-group parameters are copied. provider_type is skipped because it selects the
        // provider, and null values are left out, so an unset parameter is absent from the map
        // rather than mapped to null.
        configuration.getKeys().stream()
                .filter(group -> OAuthConnectionConfig.GROUP_BASIC.equals(group.getGroup()))
                .flatMap(group -> group.getParameters().stream())
                .forEach(param -> {
                    String paramName = param.getName();
                    String value = param.getValue();
                    if (value != null && !OAuthConnectionConfig.PARAM_PROVIDER_TYPE.equals(paramName)) {
                        parameterMap.put(paramName, createValueProviderParameter(paramName, value));
                    }
                });
        
        return parameterMap;
    }

    private TestResult executeOAuthFlow(OauthValueProvider oauthProvider, String providerType) 
            throws InterruptedException {
        
        LogService.getRoot().log(Level.INFO, "Starting OAuth authorization flow for provider: {0}", providerType);
        
        // Carries the dialog's outcome from the event thread to the waiting thread; countDown
        // followed by a successful await makes the write visible to the waiter.
        AtomicBoolean success = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        
        // The dialog is created and shown on the event dispatch thread. Credentials are read only
        // after setVisible(true) returns.
        SwingUtilities.invokeLater(() -> {
            try {
                OAuthFlowDialog flowDialog = OAuthFlowDialog.getInstance(ApplicationFrame.getApplicationFrame(), oauthProvider);
                flowDialog.setVisible(true);
                
                TokenDto oauthCredentials = flowDialog.getOauthCredentials();
                
                if (oauthCredentials != null) {
                    success.set(true);
                }
            } catch (Exception e) {
                LogService.getRoot().log(Level.SEVERE, () -> "OAuth dialog failed: " + e.getMessage());
            } finally {
                // countDown sits in finally so the waiter is released even when the dialog throws;
                // without it, a failure would hold the caller for the full timeout.
                latch.countDown();
            }
        });
        
        // Calling this on the event dispatch thread would block that thread in await, so the
        // queued dialog could not run before the timeout expires.
        boolean completed = latch.await(OAUTH_FLOW_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        
        if (!completed) {
            LogService.getRoot().log(Level.WARNING, "OAuth authorization flow timed out");
            return TestResult.failure("test.timeout");
        }
        
        // success is false both when the dialog returned no credentials and when it threw, so both
        // cases report test.cancel_testing.
        if (success.get()) {
            LogService.getRoot().log(Level.INFO, "OAuth authorization flow completed successfully");
            return TestResult.success("test.success");
        } else {
            LogService.getRoot().log(Level.WARNING, "OAuth authorization flow was cancelled or failed");
            return TestResult.failure("test.cancel_testing");
        }
    }

    private ValueProviderParameter createValueProviderParameter(String name, String value) {
        // The provider gets a fixed, read-only view of each configured value: setValue and
        // setEnabled ignore their arguments, isEncrypted is false and isEnabled is true.
        return new ValueProviderParameter() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public void setValue(String value) {
                // Value is immutable in this context
            }

            @Override
            public boolean isEncrypted() {
                return false;
            }

            @Override
            public boolean isEnabled() {
                return true; // Always enabled for OAuth flow
            }

            @Override
            public void setEnabled(boolean enabled) {
                // Always enabled
            }
        };
    }
}
