/*
 * Defines the meaning_cloud connection type. A new connection gets one configuration group holding
 * a single api_key parameter, built with ConnectionConfigurationBuilder and then wrapped by
 * ConnectionInformationBuilder. Initialization does nothing and the handler always reports itself
 * initialized. Validation and testing return success without checking anything.
 */
package com.solrevex.extension.operator.text_processing.modelling.sentiment.connections;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

import java.util.Collections;

/**
 * Class for handling MeaningCloud connection objects.
 *
 *
 */
public class MeaningCloudHandler  implements ConnectionHandler {

    /**
     * GROUP_KEY and getType() return the same string, so the one group is named after the
     * connection type.
     */
    public static final String GROUP_KEY = "meaning_cloud";
    public static final String API_KEY = "api_key";

    /**
     * Creates a connection information object, taking all relevant information from the respective dialogue/form.
     *
     * @param name name of the connection
     * @return the newly created connection information object
     */
    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());

        // A singleton list is enough because this connection needs only the API key. The parameter
        // is built from its key alone, and no value is set here.
        confBuilder.withKeys(GROUP_KEY, Collections.singletonList(ParameterUtility.getCPBuilder(API_KEY).build()));
        ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
        return infBuilder.build();
    }

    /**
     * There is nothing to set up, so isInitialized can return true whatever the call order.
     */
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getType() {
        return "meaning_cloud";
    }

    @Override
    public ValidationResult validate(ConnectionInformation object) {
        // Every connection is accepted without being inspected, whatever its API key holds.
        return ValidationResult.success("no test performed");
    }

    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
        return TestResult.success("No test performed");
    }
}
