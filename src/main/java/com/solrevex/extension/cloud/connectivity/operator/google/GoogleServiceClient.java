package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.tools.config.TestConfigurableAction;

/**
 * The client of one Google service for a connection.
 */
public interface GoogleServiceClient {

	/** Tests the connection's access to the service. */
	TestConfigurableAction getTestAction();

	/** The service this client talks to. */
	GoogleService clientFor();
}
