package com.solrevex.extension.indatabase.data;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.set.AbstractExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.GeneratedDbStep;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.NestPortPairExtender;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.jdbc.operator.io.DatabaseDataReader;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An ExampleSet that provides no in-memory data, and instead holds basic information about a table
 * in a database, including metadata obtained from it. Calling {@link #materialize(Nest)} will
 * execute a database query and provide an ExampleSet that holds the data from that query
 * execution.
 */
public class DbTableExampleSet extends AbstractExampleSet {

    /**
     * The step is fixed at construction with the provider passed then, but materialize renders SQL
     * with the Nest's provider.
     */
    private static final long serialVersionUID = 8096403858173590210L;
    private final GeneratedDbStep dbStep;
    private final Attributes attributes = new SimpleAttributes();


    // TODO: should the provider be a field too? Must it then be serializable?

    /**
     * Create a new instance
     *
     * @param provider
     *            the database provider
     * @param dbStep
     *            the step whose columns define the attributes
     */
    public DbTableExampleSet(final DatabaseProvider provider, final DbStep dbStep) {
        // Attributes come from the step's columns: one regular attribute per column, named by its
        // destination column, with the database type mapped to a SolreVex value type.
        this.dbStep = GeneratedDbStep.of(provider, dbStep);
        dbStep.getColumns(provider).forEach(c -> attributes
                .addRegular(AttributeFactory.createAttribute(c.getDestCol(),
                        DatabaseHandler.getSolreVexTypeIndex(c.getType()))));
    }

    /**
     * The row count is not known without running the query, so 0 here does not mean the table is
     * empty.
     */
    @Override
    public int size() {
        // Size unknown
        return 0;
    }

    /**
     * The returned table has this set's attributes and no rows. It is rebuilt on every call.
     */
    @Override
    public ExampleTable getExampleTable() {
        // Copy the attributes to a list first, then build an empty table from them
        List<Attribute> attrs = new ArrayList<>();
        attributes.allAttributes().forEachRemaining(attrs::add);
        return ExampleSets.createTableFrom(attrs);
    }

    /**
     * No rows are held in memory. Data is only available through materialize.
     */
    @Override
    public Example getExample(int index) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#getExample()");
    }

    /**
     * No rows are held in memory. Data is only available through materialize.
     */
    @Override
    public Iterator<Example> iterator() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#iterator()");
    }

    /**
     * Execute the generated SQL of this ExampleSet and construct an example set with the results.
     *
     * @param nest
     *            the Nest operator
     * @return the read example set, or {@code null} if interrupted
     * @throws SQLException
     *             in case of errors by the database
     * @throws OperatorException
     *             in case of other errors
     */
    public ExampleSet materialize(Nest nest) throws SQLException, OperatorException {

        // Need a thread for watching to stop
        String sql = dbStep.toSql(nest.getProvider());
        LogService.getRoot().info(String.format("Submitting query: %s", sql));
        // Reading the result set runs on this single worker, so the current thread stays free to
        // poll for a stop request.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        // First we wait for a database handler
        try (final DatabaseHandler dbHandler = nest.getDbHandler().getConnectedDatabaseHandler()) {
            // The statement is kept in a local variable so the stop branch can cancel the running
            // query.
            final Statement st = dbHandler.createStatement(false, false);
            try (ResultSet rs = st.executeQuery(sql)) {
                // Attributes come from the result set's metadata, not from this set's attributes,
                // so they match the columns the query actually returned.
                final List<Attribute> attributes = DatabaseDataReader.getAttributes(rs);

                // Submit for example table creation
                final Future<ExampleSetBuilder> future = executor.submit(() -> DatabaseDataReader
                        .createExampleTable(rs, attributes, 0, LogService.getRoot(), nest));

                // Now we need to wait on the table creation or the parent being stopped, whichever comes first!
                ExampleSetBuilder builder = null;
                // This polls in 300 ms slices, so a stop request is noticed within about 300 ms of
                // being made.
                while (!future.isDone()) {

                    // Wait for a response from the future for 300ms
                    try {
                        // When the reader finishes within the slice, this returns its builder, and
                        // isDone ends the loop.
                        builder = future.get(300, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // We have received a timeout about our future. That means, it either
                        // finished or is still running.
                        // Should it still run, we can first check if the parent operator has
                        // stopped and othewise further wait for 300ms.
                        try {
                            nest.checkForStop();
                        } catch (ProcessStoppedException pse) {
                            // The parent operator was stopped. Let's finish asap.
                            st.cancel();
                            // Interrupts the reader thread, then passes the stop on to the caller.
                            future.cancel(true);
                            throw pse;
                        }
                    }
                }
                // The loop can end without get having returned a value, for example when the
                // reader finished between two checks.
                if (builder == null) {
                    builder = future.get();
                }
                return builder.build();
            } catch (InterruptedException e) {
                // An interruption of this thread yields null, as the method contract states.
                return null;
            } catch (ExecutionException e) {
                // Database errors from the reader become a user-facing sql_error. Any other cause
                // is wrapped as an OperatorException. Both leave this method unchecked, inside the
                // runtime wrapper.
                if (e.getCause() instanceof SQLException) {
                    // We are getting some db error
                    throw new NestPortPairExtender.RuntimeOperatorExceptionWrapper(new UserError(nest,
                            "sql_error", DbTools.formatErrorMessage(e)));
                }
                throw new NestPortPairExtender.RuntimeOperatorExceptionWrapper(
                        new OperatorException(e.getMessage(), e.getCause()));
            }
        } finally {
            // Runs on every exit path, so the worker thread ends once its task is over.
            executor.shutdown();
        }
    }

    /**
     * @return the {@link DbStep} that represents the SQL query associated with this example set.
     */
    public GeneratedDbStep getDbStep() {
        return dbStep;
    }

    @Override
    public Attributes getAttributes() {
        return attributes;
    }
}
