// Stand-in for the SolreVex Studio core: the handler of one connection type: creates, validates and tests connections.
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

public interface ConnectionHandler {

	void initialize();

	boolean isInitialized();

	String getType();

	ConnectionInformation createNewConnectionInformation(String name);

	ValidationResult validate(ConnectionInformation object);

	TestResult test(TestExecutionContext<ConnectionInformation> testContext);
}
