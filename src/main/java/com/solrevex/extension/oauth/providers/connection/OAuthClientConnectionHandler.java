package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

/**
 * Enum singleton handling the OAuth client connection type. Validation, testing and creation are
 * delegated to helpers that are built on first use.
 */
public enum OAuthClientConnectionHandler implements ConnectionHandler {

    /**
     * Enum singleton instance
     */
    INSTANCE;

    /**
     * The type id for the oauth_client we want to manage
     */
    public static final String TYPE = "oauth_providers:oauth_client";

    // Volatile fields for Double-Checked Locking
    private volatile OAuthConnectionValidator validator;
    private volatile OAuthConnectionTester tester;
    private volatile OAuthConnectionFactory factory;
    
    // Initialization flag
    private volatile boolean initialized = false;

    /**
     * Double-checked locking. The volatile read skips the lock once the field is set. The second
     * check under the lock stops concurrent first callers from creating two instances.
     */
    private OAuthConnectionValidator getValidator() {
        if (validator == null) {
            synchronized (this) {
                if (validator == null) {
                    validator = new OAuthConnectionValidator();
                }
            }
        }
        return validator;
    }

    /**
     * Same pattern as getValidator.
     */
    private OAuthConnectionTester getTester() {
        if (tester == null) {
            synchronized (this) {
                if (tester == null) {
                    // The no-argument tester routes every test through OAuthFlowServiceRegistry.
                    tester = new OAuthConnectionTester();
                }
            }
        }
        return tester;
    }

    /**
     * Same pattern as getValidator.
     */
    private OAuthConnectionFactory getFactory() {
        if (factory == null) {
            synchronized (this) {
                if (factory == null) {
                    factory = new OAuthConnectionFactory();
                }
            }
        }
        return factory;
    }

    /**
     * Marks this handler as initialized. The validator, tester and factory are created
     * lazily via Double-Checked Locking.
     */
    public synchronized void initialize() {
        initialized = true;
    }

    /**
     * Check if this handler has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }


    /**
     * @return the type id for the oauth_client we want to manage. In this case:
     * {@value #TYPE}
     */
    @Override
    public String getType() {
        return TYPE;
    }


    /**
     * @see #TYPE
     */
    @Override
    public String toString() {
        return TYPE;
    }


    /**
     * Creates a {@link ValidationResult} for a given {@link ConnectionInformation}.
     * <p>
     * The {@link ValidationResult#getMessages()} maps the path of the offending parameter to a message key.
     * </p>
     *
     * @param connectionInformation the connection information to validate
     * @return the result of the validation.
     */
    @Override
    public ValidationResult validate(final ConnectionInformation connectionInformation) {
        return getValidator().validate(connectionInformation);
    }


    /**
     * Create a new {@link ConnectionInformation} with a basic {@link com.solrevex.connection.configuration.ConnectionConfiguration}
     * containing only provider_type specific empty parameter.
     *
     * @param name the new name of the connection entry
     * @return a connection entry with an empty configuration with provider_type specific parameter, not null
     */
    @Override
    public ConnectionInformation createNewConnectionInformation(final String name) {
        return getFactory().createNewConnection(name);
    }

    /**
     * Tests the {@link ConnectionInformation} by making the authorization code flow using the corresponding OAuth provider.
     * The test succeeds if OAuth credentials are acquired.
     *
     * @param testExecutionContext the context holding the connection to test
     * @return the result of a test
     */
    @Override
    public TestResult test(final TestExecutionContext<ConnectionInformation> testExecutionContext) {
        // Only the subject is passed on. The tester turns a null subject into
        // TestResult.nullable().
        return getTester().test(testExecutionContext.getSubject());
    }
}
