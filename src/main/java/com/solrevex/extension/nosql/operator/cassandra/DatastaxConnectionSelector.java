package com.solrevex.extension.nosql.operator.cassandra;

import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.QueryValidationException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.connection.util.MultipleConnectionTypeInformationSelector;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurator;
import com.solrevex.extension.nosql.connection.datastax.AstraConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.config.ConfigurationException;

import java.util.Optional;

/**
 * A selector implementation for deciding which connection types and providers to offer for selection to Cassandra operator.
 * <p>
 * Default behaviour is provided by {@link MultipleConnectionTypeInformationSelector}.
 */
public class DatastaxConnectionSelector extends MultipleConnectionTypeInformationSelector {

    /**
     * Constructor for this selector
     *
     * @param operator
     *         the operator using this selector
     */
    public DatastaxConnectionSelector(final Operator operator) {
        // Offers both the Cassandra cluster configurable and the Astra connection type.
        super(operator, new String[]{CassandraClusterConfigurator.INSTANCE.getType(), AstraConnectionHandler.INSTANCE.getType()});
    }

    public <O extends Operator & ConnectionSelectionProvider> void init(O operator) {
        makeDefaultPortTransformation();

        // Warns that the connection is deprecated only when the input port is not connected and
        // the source is "predefined". A null source value counts as "predefined".
        operator.getTransformer()
                .addRule(() -> {
                    // only this selector is relevant
                    Optional.of(this)
                            // if input is connected, no predefined thing will be shown
                            .filter(sel -> sel.getInput() == null || !sel.getInput().isConnected())
                            .flatMap(FunctionWithThrowable.suppress(sel -> operator.getParameter("connection_source"))
                                    .andThen(o -> Optional.of(o == null ? "predefined" : o)))
                            .filter("predefined"::equals)
                            .map(s -> new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING,
                                    operator.getPortOwner(), "connection.deprecated"))
                            .ifPresent(operator::addError);
                });
        // Adds the adapter handler's own setup checks after the deprecation rule.
        operator.getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(operator));
    }

    /**
     * Creates a {@link CassandraClient} with the given parameters. Uses the Astra connection as client configuration
     * if such a connection is selected, otherwise the operator's Cassandra configuration.
     *
     * @param operator
     *         the operator asking for a connection, usually this (or the calling inner operator)
     * @throws UserError
     *         if the parameter could not be asked
     */
    public CassandraClient getClient(Operator operator) throws UserError, ConfigurationException {
        boolean connectionFromPort = getInput() != null && getInput().isConnected();
        // isParameterSet is checked first, so getParameter is never asked for an unset source.
        boolean predefined = operator.isParameterSet("connection_source") && operator.getParameter("connection_source").equals("predefined");

        // && binds tighter than ||. The Astra client is used only when the type is Astra and the
        // predefined source is not selected without a port connection.
        if (!connectionFromPort && predefined || !"nosql:astra".equals(getConnectionType())) {
            return new CassandraClient(operator);
        } else {
            return AstraConnectionHandler.createClient(getConnection(), operator);
        }
    }

    public <T> T execute(Operator operator, FunctionWithThrowable<CassandraClient, T, Exception> function) throws OperatorException {
        // The client's session and cluster are closed after the function returns or throws.
        try (CassandraClient client = getClient(operator)) {
            return function.applyWithException(client);
        } catch (ConfigurationException e) {
            // A configuration error with no message gets a generic user error instead of a null
            // text.
            if (e.getMessage() != null) {
                throw new UserError(operator, "configurable.cassandra.config_error", getConnectionType(), e.getMessage());
            } else {
                throw new UserError(operator, "configurable.cassandra.unknown");
            }
        } catch (NoHostAvailableException e) {
            // The message names the configured connection parameter so the user can see which
            // cluster was unreachable.
            throw new UserError(operator, e, "cassandra.no_host_available", operator.getParameterAsString(CassandraClient.PARAMETER_CASSANDRA_CLUSTER));
        } catch (QueryExecutionException e) {
            throw new UserError(operator, e, "cassandra.query_execution_exception");
        } catch (QueryValidationException e) {
            throw new UserError(operator, e, "cassandra.query_validation_exception");
        } catch (AuthenticationException e) {
            throw new UserError(operator, "cassandra.authentication_failed", e);
        } catch (OperatorException e) {
            throw e;
        } catch (Exception e) {
            throw new OperatorException("Unknown error. Something went wrong.", e);
        }
    }
}
