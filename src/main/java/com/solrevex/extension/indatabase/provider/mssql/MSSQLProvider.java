/*
 * Adapts SQL generation and execution to SQL Server. The provider is registered for both the
 * jdbc:sqlserver: and jdbc:jtds:sqlserver: URL prefixes when the enum is initialized. Its
 * overrides replace default steps with SQL Server forms: bracket-escaped LIKE patterns, PATINDEX
 * matching, SELECT INTO for new tables, plain REPLACE without regular expressions, TOP 0 queries
 * for column metadata, and MSSQL sort, sample and aggregation syntax. Query runners are built
 * around the connection, so the read_uncommitted operator parameter, which getParameterTypes adds,
 * can lower the isolation level before any SQL runs.
 */
package com.solrevex.extension.indatabase.provider.mssql;

import com.solrevex.example.Attribute;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.db.step.AggregationSubquery;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.db.step.Sort;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.provider.jdbc.ConfigurableConnectionJdbcQueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.mssql.AbsoluteSampleMSSql;
import com.solrevex.extension.indatabase.sql.mssql.AggregationSubqueryMSSql;
import com.solrevex.extension.indatabase.sql.mssql.ProbabilitySampleMSSql;
import com.solrevex.extension.indatabase.sql.mssql.SampleMSSql;
import com.solrevex.extension.indatabase.sql.mssql.SortMSSql;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public enum MSSQLProvider implements DatabaseProvider {
	INSTANCE;

	private static final String PROVIDER_ID = "mssql";
	/**
	 * Ordered by insertion and shared as-is with every caller of getAggregationFunctions. The
	 * DISTINCT variants are separate entries keyed by their full names, e.g. COUNT(DISTINCT).
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();
	static {
		// Two URL prefixes are registered, so URLs of either form resolve to this provider.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 10, "jdbc:sqlserver:", "jdbc:jtds:sqlserver:"));
		FunctionDefinition[] fs = new FunctionDefinition[]{
				new FunctionDefinition("APPROX_COUNT_DISTINCT", "approx count (distinct rows)", "Returns the approximate number of unique non-null values.", 3),
				new FunctionDefinition("AVG", "average", "Return the average value of the argument.", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "Return the average of the distinct values of the argument.", -1000),
				new FunctionDefinition("CHECKSUM_AGG", "checksum", "Returns the checksum of all argument values as int.", 3),
				new FunctionDefinition("CHECKSUM_AGG(DISTINCT)", "checksum (distinct rows)", "Returns the checksum of all distinct argument values as int.", 3),
				new FunctionDefinition("COUNT", "count", "Return a count of the number of rows returned.", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "Return the count of a number of different values.", 3),
				new FunctionDefinition("COUNT_BIG", "count bigint", "Return a count of the number of rows returned as bigint.", 4),
				new FunctionDefinition("COUNT_BIG(DISTINCT)", "count bigint (distinct rows)", "Return the count of a number of different values as bigint.", 4),
				new FunctionDefinition("MAX", "maximum", "Return the maximum value.", -1000),
				new FunctionDefinition("MIN", "minimum", "Return the minimum value.", -1000),
				new FunctionDefinition("STDEVP", "standard deviation", "Return the population standard deviation.", -1000),
				new FunctionDefinition("STDEV", "sample standard deviation", "Return the sample standard deviation.", -1000),
				new FunctionDefinition("SUM", "sum", "Return the sum.", -1000),
				new FunctionDefinition("VARP", "variance", "Return the population standard variance.", -1000),
				new FunctionDefinition("VAR", "sample variance", "Return the sample variance.", -1000) };
		Stream.of(fs).forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public Map<String, FunctionDefinition> getAggregationFunctions() {
		return AGGREGATEFUNCTIONS;
	}

	@Override
	public boolean supportsDropIfExistsSyntax() {
		return false;
	}

	@Override
	public List<Attribute> getColumnMetaDataImpl(CachedDatabaseHandler handler, String from) throws SQLException, OperatorException {
		// TOP 0 returns no rows but the full column metadata, so the attributes are taken from an
		// empty example table. from is appended unchanged, e.g. dbo.sales gives SELECT TOP 0 *
		// FROM dbo.sales.
		String sqlQuery = "SELECT TOP 0 * FROM " + from;

		List<Attribute> attrs = new ArrayList<>();
		// try-with-resources closes the runner, and with it its statement and database handler,
		// even when reading the columns throws.
		try (QueryRunner qR = createQueryRunner(handler)) {
			qR.executeQuery(sqlQuery).createExampleTable(null).build().getAttributes().allAttributes()
					.forEachRemaining(attrs::add);
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and the failure is reported, so no partial or empty
			// column list passes for the table's columns.
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
		return attrs;
	}

	/**
	 * [ must be escaped first. If % were replaced first, the later [ replacement would turn its
	 * [%] into [[]%], and the percent sign would act as a wildcard again.
	 */
	@Override
	public String escapeLikeExpr(String str) {
		// Wrapping [, % and _ in brackets makes them literal in a LIKE pattern. For example,
		// "50%_off" becomes "50[%][_]off".
		return str.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinFullOuterSql());
		res.put(Sort.class, new SortMSSql());
		res.put(Sample.class, new SampleMSSql());
		res.put(AggregationSubquery.class, new AggregationSubqueryMSSql());
		res.put(AbsoluteSample.class, new AbsoluteSampleMSSql());
		res.put(ProbabilitySample.class, new ProbabilitySampleMSSql());
		return res;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// A new map is built per call, in insertion order. Several names share one JDBC code, e.g.
		// CHAR and VARCHAR both map to Types.VARCHAR.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("BIGINT", Types.DOUBLE);
		res.put("BOOLEAN", Types.VARCHAR);
		res.put("CHAR", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DATETIME", Types.TIMESTAMP);
		res.put("DECIMAL", Types.DOUBLE);
		res.put("FLOAT", Types.FLOAT);
		res.put("INT", Types.INTEGER);
		res.put("NUMERIC", Types.NUMERIC);
		res.put("REAL", Types.DOUBLE);
		res.put("SMALLINT", Types.INTEGER);
		res.put("TIMESTAMP", Types.TIMESTAMP);
		res.put("TINYINT", Types.INTEGER);
		res.put("VARCHAR", Types.VARCHAR);
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		// Starts from the defaults and replaces only MATCHES. PATINDEX takes the pattern first and
		// the column second and returns the 1-based start of the first match, or 0 when there is
		// none, so != 0 keeps matching rows. The pattern uses LIKE-style wildcards, not regular
		// expressions.
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();

		// override matches behaviour
		filterSyntax.put(Filter.FilterCondition.MATCHES, (col, regex) -> "PATINDEX(" + literal(regex) + ", " + col + ") != 0");
		return filterSyntax;
	}

	@Override
	public String generateCreateTableSql(Table table, DbStep dbStep) {
		// Creates the table from the query with SELECT INTO. The subquery is used as a derived
		// table, and SQL Server requires such a table to carry an alias, hence the quoted t1. For
		// example, table out and step SELECT a FROM s give SELECT * INTO out FROM (SELECT a FROM
		// s) with t1 quoted at the end.
		return String.format(TEMPLATE_SELECT_INTO, table.toSql(this), dbStep.toSql(this), quote("t1"));
	}

	@Override
	public String insertIntoTableSql(Table table, DbStep dbStep) {
		// The step's SQL follows the target table directly, with no column list, so its columns
		// are inserted by position.
		return String.format(TEMPLATE_INSERT_INTO, table.toSql(this), dbStep.toSql(this));
	}

	@Override
	public boolean supportsRegexpInReplace() {
		return false;
	}

	@Override
	public String generateReplaceExpr(String column, String replaceWhat, String replaceBy) {
		// The column is quoted and both strings become literals, so replaceWhat is matched as
		// plain text, in line with supportsRegexpInReplace returning false.
		return String.format("REPLACE(%s, %s, %s)", quote(column), literal(replaceWhat), literal(replaceBy));
	}

	@Override
	public QueryRunner createQueryRunner(CachedDatabaseHandler handler) throws SQLException {
		Operator nest = handler.getOperator();
		// Fails with a NullPointerException carrying this message when the handler has no
		// operator, because the isolation parameter is read from that operator.
		Objects.requireNonNull(nest, "Nest not found when creating query runner.");

		// The consumer runs inside the runner's constructor, after the statement is created and
		// before any SQL is executed. The parameter is read once per runner; when it is false, the
		// connection keeps its current isolation level.
		return new ConfigurableConnectionJdbcQueryRunner(handler, conn -> {
			if (nest.getParameterAsBoolean(PARAMETER_READ_UNCOMMITTED)) {
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = DatabaseProvider.super.getParameterTypes();
		// The flag defaults to false, so read-uncommitted isolation applies only when it is turned
		// on.
		types.add(new ParameterTypeBoolean(PARAMETER_READ_UNCOMMITTED, "Set this to true to use Read Uncommitted Isolation Level."
				+ " Equivalent to using WITH (NOLOCK) in each query. Please refer to your database documentation for more information.", false, true));
		return types;
	}

	/**
	 * Filled by generateCreateTableSql with the target table, the step SQL and the derived-table
	 * alias, in that order.
	 */
	static final String TEMPLATE_SELECT_INTO = "SELECT * INTO %s FROM (%s) %s";
	/**
	 * Filled by insertIntoTableSql with the target table, then the step SQL.
	 */
	static final String TEMPLATE_INSERT_INTO = "INSERT INTO %s %s";
	/**
	 * The same key is declared in getParameterTypes and read in createQueryRunner.
	 */
	private static final String PARAMETER_READ_UNCOMMITTED = "read_uncommitted";
}
