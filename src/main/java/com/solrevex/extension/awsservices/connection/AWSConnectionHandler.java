package com.solrevex.extension.awsservices.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

import java.util.Arrays;

/**
 * Defines the "AWSServices" connection type, with the access_key and secret_key parameters in one
 * group.
 */
public class AWSConnectionHandler implements ConnectionHandler {

	/**
	 * The group key is also the connection type returned by getType. Renaming it changes both the
	 * stored type and the "AWSServices.access_key" style names read in
	 * AWSRecognitionOperator.connect.
	 */
	public static final String GROUP_KEY = "AWSServices";
	public static final String ACCESS_KEY = "access_key";
	public static final String SECRET_KEY = "secret_key";

	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, this.getType());
		// Both keys go into the AWSServices group in one withKeys call (a second call replaces the
		// group), read back as group plus dot plus key, e.g. "AWSServices.secret_key".
		confBuilder.withKeys(GROUP_KEY, Arrays.asList(ParameterUtility.getCPBuilder(SECRET_KEY).build(),
				ParameterUtility.getCPBuilder(ACCESS_KEY).build()));
		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
		return infBuilder.build();
	}

	@Override
	public void initialize() {
		// your one time init code for the handler comes here
	}

	@Override
	public boolean isInitialized() {
		// No one-time setup is needed, so the handler reports itself ready at once.
		return true;
	}

	@Override
	public String getType() {
		return GROUP_KEY;
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		// Neither validation nor the test contacts AWS, so wrong keys only show up when an
		// operator calls the service.
		return ValidationResult.success("no test performed");
	}

	/**
	 * This is the logic to test the ConnectionInformation
	 */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		return TestResult.success("No test performed");
	}

}
