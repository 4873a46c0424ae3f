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
 * Class for handling Fendedex connection objects.
 *
 *
 */
public class FendedexConnectionHandler implements ConnectionHandler {

    /**
     * Same value as getType(), so the connection's only group is named after its type.
     */
    public static final String GROUP_KEY = "fendedex";
    public static final String  APP_ID = "app_id";
    public static final String  APP_KEY = "app_key";

    /**
     * Creates a connection information object, taking all relevant information from the respective dialogue/form.
     *
     * @param name name of the connection
     * @return the newly created connection information object
     */
    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());

        // Both keys go into the one "fendedex" group, in one withKeys call (a second call replaces the group).
        confBuilder.withKeys(GROUP_KEY, java.util.Arrays.asList(ParameterUtility.getCPBuilder(APP_ID).build(),
                ParameterUtility.getCPBuilder(APP_KEY).build()));
        ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
        return infBuilder.build();
    }

    /**
     * Nothing to set up, and isInitialized always reports true.
     */
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public String getType() {
        return "fendedex";
    }

    @Override
    public ValidationResult validate(ConnectionInformation object) {
        // Validation and testing always succeed without reading the stored id or key, so a wrong
        // value is never reported here.
        return ValidationResult.success("no test performed");
    }

    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
        return TestResult.success("No test performed");
    }
}
