/*
 * Represents a result that lives in the database as a query step rather than as rows in memory.
 * Attributes describe the step's columns, while size and row access are not backed by data.
 * exploreTable may run a sampled query and materialize may apply a row limit; both go through the
 * shared execute helper, which builds an example set and passes database warnings on as
 * annotations. materializeAs instead writes the step into a database table: it inserts, or creates
 * the table, dropping any existing one first when overwriting.
 */
package com.solrevex.extension.indatabase.data;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.set.AbstractExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.PluginInitInDatabaseProcessing;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.GeneratedDbStep;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.IndbResultSet;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.provider.storage.CreateTableOptions;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DbTableExampleSet extends AbstractExampleSet {

    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = 8096403858173590210L;

    /**
     * Annotation key under which the database warnings are stored, joined by newlines.
     */
    public static final String DB_WARNINGS = "DB Warnings";

    /**
     * Wrapped through GeneratedDbStep.of in the constructor. It is the source of all generated SQL
     * and takes part in equals and hashCode.
     */
    private final GeneratedDbStep dbStep;
    private final Attributes attributes;


    /**
     * Attributes are added only after delegating, because the attributes field is set by the
     * three-argument constructor.
     */
    public DbTableExampleSet(final DatabaseProvider provider, final DbStep step) {
        this(provider, step, new SimpleAttributes());

        // Each column of the step becomes a regular attribute, named after its destination column,
        // with the database type mapped to a SolreVex value type.
        step.getColumns(provider).forEach(c -> attributes.addRegular(AttributeFactory.createAttribute(c.getDestCol(),
                DatabaseHandler.getSolreVexTypeIndex(c.getType()))));
    }

    /**
     * The given attributes are stored as they are, not copied, so later changes to attrs show up
     * in this set.
     */
    public DbTableExampleSet(final DatabaseProvider provider, final DbStep step, final Attributes attrs) {
        dbStep = GeneratedDbStep.of(provider, step);
        attributes = attrs;
    }


	@Override
	public int size() {
        // do we want to disable it? Or at least execute a SELECT COUNT(*)?
		return 0;
	}

	/**
	 * No query is run here. The table is built from the attribute list alone, in the order
	 * allAttributes yields it.
	 */
	@Override
	public com.solrevex.example.table.ExampleTable getExampleTable() {
        List<Attribute> attrs = new ArrayList<>();
        attributes.allAttributes().forEachRemaining(attrs::add);
		return ExampleSets.createTableFrom(attrs);
	}

    /**
     * No rows are held locally, so rows must come from exploreTable or materialize.
     */
    @Override
    public Example getExample(final int index) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#getExample()");
    }

    @Override
    public Iterator<Example> iterator() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + "#iterator()");
    }

	/**
	 * Example: a breakpoint sample size of 100 wraps the step with limit 100 and offset 0, while 0
	 * or less runs the full query. SQLException becomes a UserError with the sql_error key.
	 */
	public SampleDbTableExampleSet exploreTable(final Nest nest) throws OperatorException {
		int size = PluginInitInDatabaseProcessing.getBreakpointSampleSize();
		DbStep step = dbStep;
		if (size > 0) {
			step = Sample.builder().from(step).limit(size).offset(0L).build();
		}
        DatabaseProvider provider = nest.getProvider();
        String sql = step.toSql(provider);
		try {
            ExecutionResultWithErrors resultWithErrors = execute(nest, sql);
            com.solrevex.example.table.ExampleTable exampleTable = resultWithErrors.getExampleSetBuilder().build()
					.getExampleTable();
            // The result keeps the unsampled dbStep, so only the loaded table is limited to the
            // sample.
            SampleDbTableExampleSet res = new SampleDbTableExampleSet(provider, dbStep, exampleTable);
			res.getAnnotations().setAnnotation("Source", sql);
            if (!resultWithErrors.getErrors().isEmpty()) {
                res.getAnnotations().setAnnotation(DB_WARNINGS, String.join("\n", resultWithErrors.getErrors()));
            }
            return res;
		} catch (SQLException e) {
			throw new UserError(nest, "sql_error", new Object[] { DbTools.formatErrorMessage(e) });
		}
	}

    public ExampleSet materialize(final Nest nest) throws SQLException, OperatorException {
        DatabaseProvider provider = nest.getProvider();
        String sql = dbStep.toSql(provider);
        // An empty limit_sample_size means no limit. A value such as 500 wraps dbStep in an
        // absolute sample of 500 rows, and a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if (!nest.getParameter("limit_sample_size").isEmpty()) {
            sql = AbsoluteSample.builder().from(dbStep).limit(Integer.valueOf(nest.getParameter("limit_sample_size"))).build().toSql(provider);
        }

        ExecutionResultWithErrors resultWithErrors = execute(nest, sql);
        ExampleSet result = resultWithErrors.getExampleSetBuilder().build();
        // Annotations are set only when the builder returned a set.
        if (result != null) {
            result.getAnnotations().setAnnotation("Source", sql);
            if (!resultWithErrors.getErrors().isEmpty()) {
                result.getAnnotations().setAnnotation(DB_WARNINGS, String.join("\n", resultWithErrors.getErrors()));
            }
        }
        return result;
    }

    /**
     * The runner and result set are closed before returning, and warnings are both logged and
     * passed on. On interruption the interrupt flag is restored and a ProcessStoppedException is thrown.
     */
    private ExecutionResultWithErrors execute(final Nest nest, final String sql) throws SQLException, OperatorException {

        try {
            DatabaseProvider provider = nest.getProvider();
            // Resources close in reverse order, the result set before the runner. The example
            // table must therefore be built inside this block, while rs is still open.
            try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler());
                 IndbResultSet rs = queryRunner.executeQuery(sql)) {
                rs.getErrors().forEach(LogService.getRoot()::warning);
                return new ExecutionResultWithErrors(rs.createExampleTable(nest), rs.getErrors());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProcessStoppedException(nest);
        }
    }

    /**
     * Uses CreateTableOptions.DEFAULT. In APPEND mode the options have no effect, since getSql
     * then builds an insert.
     */
    public void materializeAs(final Nest nest, final Table table, final OverwriteMode mode) throws SQLException, OperatorException {
        materializeAs(nest, table, mode, CreateTableOptions.DEFAULT);
    }

    /**
     *
     * @param table target table to write to, mustn't be null
     */
    public void materializeAs(final Nest nest, final Table table, final OverwriteMode mode, final CreateTableOptions options) throws SQLException, OperatorException {
        // Throws NullPointerException before any SQL runs if the target's getTable() returns null.
        Objects.requireNonNull(table.getTable());
        DatabaseProvider provider = nest.getProvider();
        try {
            try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler())) {

                // build the create table or insert statement
                String ctasSql = getSql(nest, table, mode, options);

                // The SQL was generated before this drop, so a failure while generating it leaves
                // an existing table in place.
                if (mode == OverwriteMode.OVERWRITE) {
                    provider.dropIfExists(nest, queryRunner, table);
                }
                queryRunner.execute(ctasSql);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProcessStoppedException(nest);
        }
    }

    /**
     * APPEND builds an insert from dbStep. Any other mode, OVERWRITE or a null mode alike, builds
     * a create-table statement with the given options.
     */
    private String getSql(final Nest nest, final Table table, final OverwriteMode mode, final CreateTableOptions options) throws OperatorException {
        DatabaseProvider provider = nest.getProvider();
        if (mode == OverwriteMode.APPEND) {
            // generate insert into
            return provider.insertIntoTableSql(table, dbStep);
        } else {
            return provider.generateCreateTableSql(table, dbStep, options);
        }
    }

    /**
     * Combines the same parts that equals compares, super state, attributes and dbStep, so equal
     * sets hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + getAttributes().hashCode();
        result = prime * result + ((dbStep == null) ? 0 : dbStep.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a plain one, even
        // with the same step.
        if (getClass() != obj.getClass()) {
            return false;
        }

        DbTableExampleSet other = (DbTableExampleSet) obj;

        if (!getAttributes().equals(other.getAttributes())) {
            return false;
        }

        if (dbStep == null) {
            if (other.dbStep != null) {
                return false;
            }
        } else if (!dbStep.equals(other.dbStep)) {
            return false;
        }
        return true;
    }

    public GeneratedDbStep getDbStep() {
        return dbStep;
    }


    @Override
    public Attributes getAttributes() {
        return attributes;
    }



}
