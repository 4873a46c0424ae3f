package com.solrevex.extension.oauth.providers.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.util.TestResult;

/**
 * Thread-safe singleton that holds a registered {@link OAuthFlowService}.
 */
public enum OAuthFlowServiceRegistry {

	INSTANCE;

	/**
	 * Volatile, so a service registered on one thread is seen by test calls on other threads
	 * without locking.
	 */
	private volatile OAuthFlowService service;

	/**
	 * Registers the given {@link OAuthFlowService}.
	 *
	 * @param service the service to register
	 */
	public void registerService(OAuthFlowService service) {
		this.service = service;
	}

	/**
	 * Tests the OAuth credentials of a connection using the registered service.
	 *
	 * @param connection the connection whose OAuth token should be tested
	 * @return a {@link TestResult} indicating success or failure
	 */
	public TestResult testOAuthConnection(ConnectionInformation connection) {
		// Null until registerService has run; callers get a failure result instead of an
		// exception.
		if (service == null) {
			return TestResult.failure("test.oauth_service_not_available");
		}
		ConnectionConfiguration config = connection.getConfiguration();
		if (config == null) {
			return TestResult.failure("test.no_configuration");
		}
		// Any exception from the service is turned into a failure result carrying its message, so
		// callers never see it thrown.
		try {
			return service.testOAuthConnection(config);
		} catch (Exception e) {
			return TestResult.failure("test.oauth_flow_failed", e.getMessage());
		}
	}

}
