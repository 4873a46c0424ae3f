/*
 * Defines the "nosql:astra" connection type, which creates, validates and tests connection entries
 * through a single enum instance. New entries get a "basic" group holding username, password,
 * keyspace and concurrency. Validation and adapter building both look for the secure bundle among
 * the connection's other files by exact file name. Validation records a missing or absent bundle
 * as an error, while adapter building throws instead. The connection test and createClient share
 * getCassandraAdapter, which resolves injected values, strips group prefixes from keys and forces
 * the secure-bundle and authentication settings onto a CassandraClusterConfigurable.
 */
package com.solrevex.extension.nosql.connection.datastax;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurable;
import com.solrevex.extension.nosql.operator.cassandra.CassandraClient;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Connection handler for {@link ConnectionInformation} object with type "nosql:astra".
 *
 * This handler manages the creation, validation and testing of objects of this type.
 */
public enum AstraConnectionHandler implements ConnectionHandler {
    INSTANCE;

    public static final String ASTRA_TYPE = "astra";
    /**
     * The combined "nosql:astra" string is what getType reports and what the warning logs in test
     * carry as the type.
     */
    public static final String ASTRA_FULL_TYPE = "nosql:" + ASTRA_TYPE;

    public static final String PARAMETER_USES_SECURE_BUNDLE = "uses_secure_bundle";
    public static final String PARAMETER_SECURE_BUNDLE = "cloud_secure_connect_bundle";

    /**
     * Matching is on the exact file name only, so a bundle stored under another name such as
     * "bundle.zip" is never found.
     */
    public static final String SECURE_BUNDLE_FILENAME = "secure-connect.zip";


    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        // Only concurrency is preset, to "25"; the other three parameters start without a value
        // and are checked in validate.
        List<ConfigurationParameter> params = Arrays.asList(
                ParameterUtility.getCPBuilder("username").build(),
                ParameterUtility.getCPBuilder("password", true).build(),
                ParameterUtility.getCPBuilder("keyspace").build(),
                ParameterUtility.getCPBuilder("concurrency").withValue("25").build()
        );
        return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(name, getType())
                .withKeys("basic", params)
                .build()
        ).build();
    }

    @Override
    public String getType() {
        return ASTRA_FULL_TYPE;
    }

    @Override
    public ValidationResult validate(ConnectionInformation connection) {
        if (connection == null) {
            return ValidationResult.nullable();
        }
        ConnectionConfiguration configuration = connection.getConfiguration();
        if (configuration == null) {
            return ValidationResult.nullable();
        }
        // A LinkedHashMap keeps errors in the order the checks run, and each key appears once
        // because the two bundle errors are exclusive branches of one if/else.
        Map<String, String> errors = new LinkedHashMap<>();
        BiConsumer<String, String> errorCollector = errors::put;
        ParameterUtility.validateParameterValue("basic", "username", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "password", configuration, errorCollector);
        ParameterUtility.validateParameterValue("basic", "keyspace", configuration, errorCollector);
        // If several other files share the bundle name, the first one in the list is used.
        Path secureBundlePath = connection.getOtherFiles().stream()
                .filter(path -> path.getFileName().toString().equals(SECURE_BUNDLE_FILENAME))
                .findFirst().orElse(null);

        if (secureBundlePath == null) {
            errorCollector.accept("basic." + PARAMETER_SECURE_BUNDLE,
                    I18N.getErrorMessage("error.astra.no_secure_bundle_defined"));

        } else if (!Files.exists(secureBundlePath)) {
            errorCollector.accept("basic." + PARAMETER_SECURE_BUNDLE,
                    I18N.getErrorMessage("error.astra.secure_bundle_file_does_not_exist", secureBundlePath));
        }


        // The result is a success only when none of the parameter checks and neither bundle check
        // added an entry.
        return errors.isEmpty() ? ValidationResult.success("validation.success")
                : ValidationResult.failure("validation.failed", errors);
    }

    @Override
    public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
        // define helper variables
        ConnectionInformation connection = testContext.getSubject();
        ConnectionConfiguration configuration = connection.getConfiguration();
        CassandraClusterConfigurable adapter;
        try {
            // No operator is passed, so value injection for the test runs without operator
            // context; bundle problems surface here as a ConfigurationException and become a
            // failed test result.
            adapter = getCassandraAdapter(connection, null);
        } catch (ConfigurationException e) {
            LogService.getRoot().log(Level.WARNING, "com.solrevex.connection.adapter.conversion_failed",
                    new Object[]{configuration.getName(), ASTRA_FULL_TYPE, e.getLocalizedMessage()});
            return TestResult.failure("test.connection_failed", e.getLocalizedMessage());
        }
        // test the connection
        TestConfigurableAction testAction = adapter.getTestAction();

        // cleanUp runs on both the unsupported and the executed path so the adapter's resources
        // are released before any return.
        if (testAction == null) {
            adapter.cleanUp();    // free the used resources
            return new TestResult(TestResult.ResultType.NOT_SUPPORTED, "test.not_implemented", null);
        }

        ActionResult testResult = testAction.doWork();
        adapter.cleanUp();    // free the used resources

        // Result types other than SUCCESS and FAILURE fall through to the nullable result below.
        switch (testResult.getResult()) {
            case SUCCESS:
                return TestResult.success("test.success");
            case FAILURE:
                String errorMessage = testResult.getMessage();
                LogService.getRoot().log(Level.WARNING, "com.solrevex.connection.adapter.connection_failed",
                        new Object[]{configuration.getName(), ASTRA_FULL_TYPE, errorMessage});
                return TestResult.failure("test.connection_failed", errorMessage);
            default:
                break;
        }

        return TestResult.nullable();
    }

    @Override
    public void initialize() {
        // We need no special initialization logic
    }

    /**
     * initialize does nothing, so this reports true even if initialize was never called.
     */
    @Override
    public boolean isInitialized() {
        // we are already initialized
        return true;
    }


    public static CassandraClient createClient(ConnectionInformation connection, Operator operator)
            throws ConfigurationException, UndefinedParameterError {
        // Goes through the same bundle checks and value injection as the test, but with the
        // caller's operator, and may throw before any client exists.
        CassandraClient client = getCassandraAdapter(connection, operator).getClient();
        // The consistency level is applied to the client after the adapter has built it.
        client.setConsistencyLevel(operator);
        return client;
    }

    private static CassandraClusterConfigurable getCassandraAdapter(ConnectionInformation connection, Operator operator)
            throws ConfigurationException {

        // This repeats the lookup in validate, but here a missing or absent bundle aborts with an
        // exception instead of collecting an error.
        Path secureBundlePath = connection.getOtherFiles().stream()
                .filter(path -> path.getFileName().toString().equals(SECURE_BUNDLE_FILENAME))
                .findFirst().orElse(null);

        if (secureBundlePath == null) {
            throw new ConfigurationException(I18N.getErrorMessage("error.astra.no_secure_bundle_defined"));
        } else if (!Files.exists(secureBundlePath)) {
            throw new ConfigurationException(I18N.getErrorMessage("error.astra.secure_bundle_file_does_not_exist"));
        }

        // resolve the variables
        Map<String, String> valueMap = ValueProviderHandlerRegistry.getInstance()
                .injectValues(connection, operator, false);
        // collect the values from the ValueProvider mechanism to inject them into the Configurable
        Map<String, String> adapterMap = valueMap.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(e -> e.getKey().substring(e.getKey().indexOf('.') + 1),
                        Map.Entry::getValue));

        // create a new Adapter
        CassandraClusterConfigurable adapter = new CassandraClusterConfigurable();
        // adapterMap keys are the injected keys with everything up to the first dot removed, so
        // "basic.username" becomes "username"; null values are dropped first, and Collectors.toMap
        // throws if two groups yield the same stripped key.
        adapter.configure(adapterMap);

        // we need a secure connection
        adapter.setParameter(PARAMETER_USES_SECURE_BUNDLE, Boolean.TRUE.toString());
        // These parameters are set after configure, so they are the last values written for these
        // keys whatever the injected map contained.
        adapter.setParameter("uses_authentication", Boolean.TRUE.toString());
        // The adapter receives the bundle location as the path's string form found above, which
        // validate or the check here has confirmed exists.
        adapter.setParameter(PARAMETER_SECURE_BUNDLE, secureBundlePath.toString());

        return adapter;
    }

}
