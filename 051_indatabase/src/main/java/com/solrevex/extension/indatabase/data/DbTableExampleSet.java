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
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Class to hold an generated IN-DB statement corresponding to an {@link ExampleSet}
 */
public class DbTableExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 8096403858173590210L;

	/**
	 * The name of the annotation where warnings and errors are saved.
	 */
	public static final String DB_WARNINGS = "DB Warnings";

	/**
	 * The underlying statement
	 */
	private final GeneratedDbStep dbStep;

	/**
	 * The attributes of this exampleset
	 */
	private final Attributes attributes;


	/**
	 * Creates a new explored database table exampleset
	 */
	public DbTableExampleSet(DatabaseProvider provider, DbStep step) {
		// Starts from an empty attribute set and fills it: each column becomes a regular attribute
		// named by its destination column, with its type mapped through DatabaseHandler.
		this(provider, step, new SimpleAttributes());

		// Wrap columns to attributes
		step.getColumns(provider).forEach(
				c -> attributes.addRegular(AttributeFactory.createAttribute(c.getDestCol(),
						DatabaseHandler.getSolreVexTypeIndex(c.getType()))));
	}


	/**
	 * Creates a new exampleset from a generated database step and the given attributes
	 */
	public DbTableExampleSet(DatabaseProvider provider, DbStep step, Attributes attrs) {
		// The step is stored already wrapped for this provider; equals, hashCode and all SQL
		// generation use this wrapped form.
		dbStep = GeneratedDbStep.of(provider, step);
		attributes = attrs;
	}

	@Override
	public int size() {
		// Rows are never held here; data only comes from exploreTable or materialize.
		return 0;
	}

	@Override
	public ExampleTable getExampleTable() {
		// The table is built from the attribute definitions alone, so it has columns but no rows.
		List<Attribute> attrs = new ArrayList<>();
		attributes.allAttributes().forEachRemaining(attrs::add);
		return ExampleSets.createTableFrom(attrs);
	}

	@Override
	public Example getExample(final int index) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + "#getExample()");
	}

	@Override
	public Iterator<Example> iterator() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + "#iterator()");
	}

	/**
	 * Explores up to the breakpoint sample size rows by executing the
	 * statement
	 */
	public SampleDbTableExampleSet exploreTable(Nest nest) throws OperatorException {
		// Build the query
		int size = PluginInitInDatabaseProcessing.getBreakpointSampleSize();
		DbStep step = dbStep;
		// A limit of 0 or below runs the full statement; otherwise the first size rows are fetched
		// with offset 0.
		if (size > 0) {
			step = Sample.builder().from(step).limit(size).offset(0L).build();
		}
		DatabaseProvider provider = nest.getProvider();
		String sql = step.toSql(provider);
		try {
			ExecutionResultWithErrors resultWithErrors = execute(nest, sql);
			if (resultWithErrors == null) {
				throw new ProcessStoppedException(nest);
			}

			// we need to create the exampleTable now
			ExampleTable exampleTable = resultWithErrors.getExampleSetBuilder().build().getExampleTable();
			// Create exampleset from example table
			SampleDbTableExampleSet res = new SampleDbTableExampleSet(provider, dbStep, exampleTable);
			// Keep track of executed statement
			res.getAnnotations().setAnnotation(Annotations.KEY_SOURCE, sql);

			// If we have warnings, associate them too
			if (!resultWithErrors.getErrors().isEmpty()) {
				res.getAnnotations().setAnnotation(DB_WARNINGS, String.join("\n", resultWithErrors.getErrors()));
			}
			return res;
		} catch (SQLException e) {
			// SQL failures reach the user as a UserError with the formatted database message.
			throw new UserError(nest, "sql_error", DbTools.formatErrorMessage(e));
		}

	}

	/**
	 * Materializes to an "in memory" exampleset by executing the statement
	 */
	public ExampleSet materialize(Nest nest) throws SQLException, OperatorException {

		DatabaseProvider provider = nest.getProvider();
		String sql = dbStep.toSql(provider);

		// Limit the query to the global limit parameter
		if (!nest.getParameter("limit_sample_size").isEmpty()) {
			sql = AbsoluteSample.builder().from(dbStep)
					.limit(Integer.valueOf(nest.getParameter("limit_sample_size"))).build().toSql(provider);
		}

		ExecutionResultWithErrors resultWithErrors = execute(nest, sql);
		ExampleSet result = resultWithErrors == null ? null : resultWithErrors.getExampleSetBuilder().build();

		// Warnings are joined one per line under DB_WARNINGS, next to the executed SQL.
		if (result != null) {
			// Make the exampleset has an annotation about its source query
			result.getAnnotations().setAnnotation(Annotations.KEY_SOURCE, sql);
			// Make the exampleset has an annotation about errors from the db
			if (!resultWithErrors.getErrors().isEmpty()) {
				result.getAnnotations().setAnnotation(DB_WARNINGS, String.join("\n", resultWithErrors.getErrors()));
			}
		}
		return result;
	}

	/**
	 * Executes the given sql query and returns its results together with the
	 * warnings raised by the database, or {@code null} if interrupted
	 */
	private ExecutionResultWithErrors execute(Nest nest, String sql) throws SQLException, OperatorException {
		try {
			DatabaseProvider provider = nest.getProvider();
			// Both the runner and the result set are closed when this block exits, so the builder
			// is created before closing and carries the rows out.
			try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler());
					IndbResultSet rs = queryRunner.executeQuery(sql)) {

				// Warnings are logged and also returned so the caller can attach them as
				// annotations.
				rs.getErrors().forEach(LogService.getRoot()::warning);
				return new ExecutionResultWithErrors(rs.createExampleTable(nest), rs.getErrors());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers further up, then signals the stop by
			// returning null.
			Thread.currentThread().interrupt();
			// Not really a way to signal that this was stopped in the middle of something
			return null;
		}
	}

	/**
	 * Materializes to an in-DB database table with some mode to indicate
	 * how to handle an existing table.
	 */
	public void materializeAs(Nest nest, Table table, OverwriteMode mode) throws SQLException, OperatorException {
		// Fails before any connection is opened if the target table has no name.
		Objects.requireNonNull(table.getTable());

		DatabaseProvider provider = nest.getProvider();
		try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler())) {
			// Builds the CTAS/IntoTable SQL Query based on setup and mode
			String ctasSql = getSql(nest, table, mode);

			// When overwriting, delete any existing table first
			if (mode == OverwriteMode.OVERWRITE) {
				provider.dropIfExists(nest, queryRunner, table);
			}
			// Now execute the actual SQL
			queryRunner.execute(ctasSql);

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Interruption during drop or create is reported as a stopped process.
			throw new ProcessStoppedException(nest);
		}
	}

	/**
	 * Builds the CTAS/IntoTable SQL Query based on setup and mode
	 */
	private String getSql(Nest nest, Table table, OverwriteMode mode) throws OperatorException {
		DatabaseProvider provider = nest.getProvider();
		// APPEND inserts into the existing table; NONE and OVERWRITE both create it, and only
		// OVERWRITE drops it first.
		if (mode == OverwriteMode.APPEND) {
			return provider.insertIntoTableSql(table, dbStep);
		}
		return provider.generateCreateTableSql(table, dbStep);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the same fields that equals compares, so equal sets hash alike.
		int result = super.hashCode();
		result = prime * result + getAttributes().hashCode();
		result = prime * result + ((dbStep == null) ? 0 : dbStep.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Requires exact class equality, so an instance of a subclass never equals an instance of
		// this class.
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
