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
import com.solrevex.extension.indatabase.PluginInitInDatabaseProcessing;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.GeneratedDbStep;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.IndbResultSet;
import com.solrevex.extension.indatabase.provider.QueryRunner;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * SolreVex {@link ExampleSet} implementation which is currently only delivering meta data as attributes without any
 * values. The data itself is only to be read on demand.
 */
public class DbTableExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 8096403858173590210L;
	private final GeneratedDbStep dbStep;
	private final Attributes attributes;

	/**
	 * Attributes are added after delegating because this(...) must come first. Each column becomes
	 * a regular attribute named by its destination column, with its SQL type mapped through
	 * DatabaseHandler.getSolreVexTypeIndex.
	 */
	public DbTableExampleSet(final DatabaseProvider provider, final DbStep step) {
		this(provider, step, new SimpleAttributes());
		step.getColumns(provider).forEach(c -> attributes.addRegular(AttributeFactory.createAttribute(c.getDestCol(), DatabaseHandler.getSolreVexTypeIndex(c.getType()))));
	}

	/**
	 * The given Attributes instance is stored as is, not copied, so later changes the caller makes
	 * to it show up here.
	 */
	public DbTableExampleSet(final DatabaseProvider provider, final DbStep step, final Attributes attrs) {
		this.dbStep = GeneratedDbStep.of(provider, step);
		this.attributes = attrs;
	}

	@Override
	public int size() {
		// Always 0, because no rows are held in memory; rows are read only through exploreTable or
		// materialize.
		return 0;
	}

	@Override
	public ExampleTable getExampleTable() {
		// Builds a new, empty table from the current attributes on every call.
		List<Attribute> attrs = new ArrayList<>();
		this.attributes.allAttributes().forEachRemaining(attrs::add);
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
	 * Executes a small sample query against the database, then wraps the results in a {@link SampleDbTableExampleSet},
	 * to allow for breakpoint inspection. This method provides peak inspection during a single breakpoint during process
	 * execution.
	 * <p>
	 * Breakpoint/peak size is configurable via plugin settings.
	 *
	 * @param operator
	 * 		operator for reference in exceptions
	 * @return in-memory {@link ExampleSet} with a sample from the relevant database table
	 */
	public SampleDbTableExampleSet exploreTable(final Nest operator) throws OperatorException {
		int size = PluginInitInDatabaseProcessing.getBreakpointSampleSize();
		DbStep step = dbStep;
		// A size of 0 or less applies no limit, so the full query runs. Otherwise the step is
		// wrapped to read at most size rows, starting at offset 0.
		if (size > 0) {
			step = Sample.builder().from(dbStep).limit(size).offset(0L).build();
		}

		DatabaseProvider provider = operator.getProvider();
		final String sql = step.toSql(provider);

		final ExampleTable exampleTable;
		try {
			// A null executor makes execute read the result on the calling thread, without
			// polling.
			exampleTable = execute(operator, sql, null)
					.build().getExampleTable();
		} catch (SQLException e) {
			throw new UserError(operator, "sql_error", DbTools.formatErrorMessage(e));
		}

		// Keeps the unsampled dbStep, while the Source annotation records the SQL that was
		// actually run, including any limit.
		SampleDbTableExampleSet res = new SampleDbTableExampleSet(provider, dbStep, exampleTable);
		res.getAnnotations().setAnnotation("Source", sql);
		return res;
	}

	/**
	 * Executes the SQL query against the database, then iterates over the results to fill an in-memory
	 * {@link ExampleSet}. Efficiency depends on the settings (due to timeouts) and the ResultSet implementation.
	 *
	 * @param operator operator for reference in exceptions
	 * @return in-memory {@link ExampleSet}
	 * @throws SQLException
	 * 		thrown while consuming the {@link IndbResultSet}
	 */
	public ExampleSet materialize(final Nest operator) throws SQLException, OperatorException {
		// A single worker thread reads the result while the calling thread waits in
		// DbTools.pollForResult, which is also handed the query runner.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		try {
			DatabaseProvider provider = operator.getProvider();
			final String sql = dbStep.toSql(provider);
			ExampleSet result = execute(operator, sql, executor).build();
			result.getAnnotations().setAnnotation("Source", sql);
			return result;
		} finally {
			// Shut down in finally so the worker thread is released even when the query or reading
			// fails.
			executor.shutdown();
		}
	}

	private ExampleSetBuilder execute(final Nest operator, final String sql, final ExecutorService executor) throws SQLException, OperatorException {
		// The runner and result set close when this method returns, so the builder must be fully
		// filled before then. That is why the future is awaited here rather than returned.
		try (QueryRunner queryRunner = operator.getProvider().createQueryRunner(operator.getDbHandler());
			 IndbResultSet rs = queryRunner.executeQuery(sql)) {

			ExampleSetBuilder builder = null;
			if (executor != null) {
				Future<ExampleSetBuilder> future = executor.submit(() -> rs.createExampleTable(operator));
				builder = DbTools.pollForResult(operator, queryRunner, future);
			} else {
				builder = rs.createExampleTable(operator);
			}
			// Errors collected by the result set are only logged as warnings; they do not fail the
			// call.
			rs.getErrors().forEach(LogService.getRoot()::warning);
			return builder;
		} catch (InterruptedException e) {
			// Restores the interrupt flag before reporting the stop as a ProcessStoppedException.
			Thread.currentThread().interrupt();
			throw new ProcessStoppedException(operator);
		} catch (ExecutionException e) {
			// Unwraps the worker's exception. An SQLException becomes a UserError, an
			// OperatorException is rethrown unchanged, and anything else is wrapped.
			if (e.getCause() instanceof SQLException) {
				throw new UserError(operator, "sql_error", DbTools.formatErrorMessage(e));
			} else if (e.getCause() instanceof OperatorException) {
				throw (OperatorException) e.getCause();
			}
			throw new OperatorException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Materializes the steps backing this example set as a table in the database. This runs the SQL/CTAS
	 * query against the database.
	 *
	 * @param operator
	 * 		operator for reference in exceptions
	 * @param destTable
	 * 		destination table to create
	 * @param overwrite
	 *        drop table first if exists, fails if set to false and table exists
	 * @throws SQLException
	 * 		thrown while consuming the {@link IndbResultSet}
	 */
	public void materializeAs(final Nest operator, final Table destTable, final boolean overwrite) throws SQLException, OperatorException {
		// Fails before any executor or connection is created when no table name is given.
		Objects.requireNonNull(destTable.getTable());
		ExecutorService executor = Executors.newFixedThreadPool(1);
		DatabaseProvider provider = operator.getProvider();
		try (QueryRunner queryRunner = provider.createQueryRunner(operator.getDbHandler())) {

			String ctasSql = provider.generateCreateTableSql(destTable, dbStep);

			// Drop and create run in one task, so the drop always finishes first. Without
			// overwrite an existing table makes the create fail, which arrives as an SQLException
			// inside the ExecutionException.
			Future<Boolean> future = executor.submit(() -> {
				if (overwrite) {
					provider.dropIfExists(operator, queryRunner, destTable);
				}
				queryRunner.execute(ctasSql);
				return true;
			});

			// The Boolean result is ignored; the call is made to wait for completion and to
			// surface failures.
			DbTools.pollForResult(operator, queryRunner, future);

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProcessStoppedException(operator);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof SQLException) {
				throw new UserError(operator, "sql_error", DbTools.formatErrorMessage(e));
			} else if (e.getCause() instanceof OperatorException) {
				throw (OperatorException) e.getCause();
			}
			throw new OperatorException(e.getMessage(), e.getCause());
		} finally {
			executor.shutdown();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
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
		// Objects of a subclass are never equal to objects of this class, even with the same
		// attributes and step.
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
