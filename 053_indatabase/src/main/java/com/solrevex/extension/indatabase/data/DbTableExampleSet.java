/*
 * Represents a database query as an example set without holding its rows: it keeps the generated
 * step that renders the query SQL, plus the attribute metadata. Row access is not supported, and
 * size() reports no rows. Rows are reached only through three paths. exploreTable reads a limited
 * sample for breakpoints, and materialize fetches the query result into memory, both through
 * execute. materializeAs writes the result into a database table with create-table or insert SQL.
 * The nest passed to each of them supplies the provider, the database handler and the parameters.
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
import com.solrevex.example.utils.ExampleSetBuilder;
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

	private static final long serialVersionUID = 8096403858173590210L;

	/**
	 * Wrapped by GeneratedDbStep.of in the constructor; every path that runs SQL renders it with
	 * toSql for the nest's provider.
	 */
	private final GeneratedDbStep dbStep;
	/**
	 * Stored as the very instance passed in, so the caller and this set share it.
	 */
	private final Attributes attributes;

	/**
	 * Creates one regular attribute per column of the step, named by its destination column, with
	 * the SQL type mapped to a SolreVex value type.
	 */
	public DbTableExampleSet(DatabaseProvider provider, DbStep step) {
		// The delegating constructor stores an empty SimpleAttributes, which the loop below then
		// fills, so the attribute order follows the order of the step's columns.
		this(provider, step, new SimpleAttributes());
		step.getColumns(provider)
				.forEach(c -> attributes.addRegular(AttributeFactory.createAttribute(c.getDestCol(),
						DatabaseHandler.getSolreVexTypeIndex(c.getType()))));
	}

	public DbTableExampleSet(DatabaseProvider provider, DbStep step, Attributes attrs) {
		this.dbStep = GeneratedDbStep.of(provider, step);
		this.attributes = attrs;
	}

	@Override
	public int size() {
		// Returns 0 whatever the query would return; no count query is run.
		return 0;
	}

	@Override
	public ExampleTable getExampleTable() {
		// Only the attribute list is handed to createTableFrom; no SQL is executed here.
		List<Attribute> attrs = new ArrayList<>();
		attributes.allAttributes().forEachRemaining(attrs::add);
		return ExampleSets.createTableFrom(attrs);
	}

	@Override
	public Example getExample(int index) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + "#getExample()");
	}

	@Override
	public Iterator<Example> iterator() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + "#iterator()");
	}

	public SampleDbTableExampleSet exploreTable(Nest nest) throws OperatorException {
		int size = PluginInitInDatabaseProcessing.getBreakpointSampleSize();
		DbStep step = dbStep;
		// A positive breakpoint size wraps the step in a Sample with that limit and offset 0, for
		// example size 100 gives a limit of 100. Zero or a negative size runs the unsampled query.
		if (size > 0) {
			step = Sample.builder()
					.from(step)
					.limit(size)
					.offset(0)
					.build();
		}
		DatabaseProvider provider = nest.getProvider();
		String sql = step.toSql(provider);
		ExampleTable exampleTable;
		try {
			exampleTable = execute(nest, sql).build().getExampleTable();
		} catch (SQLException e) {
			// SQL failures become a user error carrying the formatted message; interruption is
			// handled inside execute.
			throw new UserError(nest, "sql_error", new Object[] { DbTools.formatErrorMessage(e) });
		}
		// The result keeps the unsampled dbStep, so it still describes the full query, while its
		// table holds only the fetched rows and its Source annotation records the SQL that
		// actually ran.
		SampleDbTableExampleSet res = new SampleDbTableExampleSet(provider, dbStep, exampleTable);
		res.getAnnotations().setAnnotation("Source", sql);
		return res;
	}

	public ExampleSet materialize(Nest nest) throws SQLException, OperatorException {
		DatabaseProvider provider = nest.getProvider();
		String sql = dbStep.toSql(provider);
		// An empty limit_sample_size means no limit. Any other text goes through Integer.valueOf,
		// so non-numeric text throws NumberFormatException, and the limit is applied through
		// AbsoluteSample around the step.
		if (!nest.getParameter("limit_sample_size").isEmpty()) {
			sql = AbsoluteSample.builder()
					.from(dbStep)
					.limit(Integer.valueOf(nest.getParameter("limit_sample_size")))
					.build()
					.toSql(provider);
		}
		ExampleSet result = execute(nest, sql).build();
		// Guards the annotation against a builder that yields null.
		if (result != null) {
			result.getAnnotations().setAnnotation("Source", sql);
		}
		return result;
	}

	/**
	 * The builder is created before the result set and the runner are closed. Warnings reported by
	 * the result set are only logged. On interruption the thread's interrupt flag is restored and
	 * a ProcessStoppedException is thrown.
	 */
	private ExampleSetBuilder execute(Nest nest, String sql) throws SQLException, OperatorException {
		try {
			DatabaseProvider provider = nest.getProvider();
			try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler())) {
				try (IndbResultSet rs = queryRunner.executeQuery(sql)) {
					ExampleSetBuilder builder = rs.createExampleTable(nest);
					rs.getErrors().forEach(LogService.getRoot()::warning);
					return builder;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProcessStoppedException(nest);
		}
	}

	public void materializeAs(Nest nest, Table table, OverwriteMode mode) throws SQLException, OperatorException {
		// Fails with a NullPointerException before any runner is opened when the table has no
		// name.
		Objects.requireNonNull(table.getTable());
		DatabaseProvider provider = nest.getProvider();
		try (QueryRunner queryRunner = provider.createQueryRunner(nest.getDbHandler())) {
			// The SQL is generated before any drop, so an OperatorException from generation leaves
			// an existing table untouched.
			String ctasSql = getSql(nest, table, mode);
			if (mode == OverwriteMode.OVERWRITE) {
				// Only OVERWRITE drops. APPEND inserts into the existing table, and NONE issues
				// the create statement, relying on the caller to have checked that the table does
				// not exist.
				provider.dropIfExists(nest, queryRunner, table);
			}
			queryRunner.execute(ctasSql);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ProcessStoppedException(nest);
		}
	}

	private String getSql(Nest nest, Table table, OverwriteMode mode) throws OperatorException {
		DatabaseProvider provider = nest.getProvider();
		// APPEND yields insert SQL; every other mode yields create-table SQL.
		if (mode == OverwriteMode.APPEND) {
			return provider.insertIntoTableSql(table, dbStep);
		} else {
			return provider.generateCreateTableSql(table, dbStep);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the superclass hash with the attributes and the step, the same parts equals
		// compares, so equal sets hash alike.
		int result = super.hashCode();
		result = prime * result + getAttributes().hashCode();
		result = prime * result + (dbStep == null ? 0 : dbStep.hashCode());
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
		// Exact class comparison: instances of different subclasses never compare equal, even with
		// the same step and attributes.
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
		return this.attributes;
	}
}
