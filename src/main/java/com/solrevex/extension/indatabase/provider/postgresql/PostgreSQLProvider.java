/*
 * Describes the PostgreSQL dialect. The static block registers the single instance with
 * DatabaseProviderFactory under the JDBC URL prefix "jdbc:postgresql:" and builds the
 * aggregate-function table. The overrides adjust the interface defaults. Schema listing runs a
 * catalog query on a connection taken from the cached handler. The step-syntax and filter-syntax
 * methods take the interface's maps and replace single entries, so every other entry keeps its
 * default behaviour.
 */
package com.solrevex.extension.indatabase.provider.postgresql;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.postgresql.ProbabilitySamplePostgreSql;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Stream;

public enum PostgreSQLProvider implements DatabaseProvider {

	INSTANCE;

	private static final String PROVIDER_ID = "postgresql";

	/**
	 * Filled once in the static block and returned as the same mutable map on every call;
	 * LinkedHashMap keeps the declaration order of the array.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {

		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory
				.DatabaseProviderDescriptor(INSTANCE,
				60,
				"jdbc:postgresql:"));
		FunctionDefinition[] aggregationFunctions = {
				new FunctionDefinition("ARRAY_AGG", "concatenate (into array)", "input values, including nulls, concatenated into an array", 5),
				new FunctionDefinition("AVG", "average", "the average (arithmetic mean) of all input values", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "the average of the distinct values of the argument.", -1000),

				new FunctionDefinition("BIT_AND", "bitwise and", "the bitwise AND of all non-null input values, or null if none", -1000),
				new FunctionDefinition("BIT_OR", "bitwise or", "the bitwise OR of all non-null input values, or null if none", -1000),
				
				new FunctionDefinition("BOOL_AND", "logical and", "true if all input values are true, otherwise false", 6),
				new FunctionDefinition("BOOL_OR", "logical or", "true if at least one input value is true, otherwise false", 6),

				new FunctionDefinition("COUNT", "count", "number of input rows", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "the count of a number of different values.", 3),

				new FunctionDefinition("EVERY", "every", "equivalent to bool_and", 6),
				new FunctionDefinition("JSON_AGG", "concatenate (into JSON)", "aggregates values as a JSON array", 5),

				new FunctionDefinition("MAX", "maximum", "maximum value of expression across all input values", -1000),
				new FunctionDefinition("MIN", "minimum", "minimum value of expression across all input values", -1000),

				new FunctionDefinition("STRING_AGG", "concatenate (into Postrge string)", "input values concatenated into a string, separated by delimiter", 5),

				new FunctionDefinition("SUM", "sum", "sum of expression across all input values", -1000),
				
				new FunctionDefinition("XMLAGG", "concatenate (into XML)", "concatenation of XML values", 5),
				
				new FunctionDefinition("STDDEV_POP", "standard deviation", "population standard deviation of the input values", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation", "sample standard deviation of the input values", -1000),
				new FunctionDefinition("VAR_POP", "variance", "population variance of the input values (square of the population standard deviation)", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "sample variance of the input values (square of the sample standard deviation)", -1000),
		};
		// Keyed by getName(), so a duplicated name would overwrite the earlier entry while keeping
		// its position.
		Stream.of(aggregationFunctions).forEachOrdered(val -> AGGREGATEFUNCTIONS.put(val.getName(), val));
	}
	/**
	 * Initialized only after the static block has run, so code in that block must not log through
	 * it: it would still be null there.
	 */
	public static final Logger LOGGER = Logger.getLogger(PostgreSQLProvider.class.getName());

	/**
	 * Lists every schema except pg_catalog and information_schema, taking the first column of each
	 * row. The try-with-resources closes the result set, the statement and then the handler even
	 * when the query throws. Any SQLException reaches the caller, and the names come back through
	 * DbTools.sortedList.
	 */
	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler) throws SQLException {
		List<String> schemaList = new ArrayList<>();
		String sqlQuery = "SELECT schema_name FROM information_schema.schemata " +
				"WHERE schema_name NOT IN ('pg_catalog', 'information_schema')";
		LOGGER.fine("Finding shemas");
		try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler();
			 Statement st = dbHandler.createStatement(false, false);
			 ResultSet rs = st.executeQuery(sqlQuery)) {
			while (rs.next()) {
				schemaList.add(rs.getString(1));
			}
		}
		LOGGER.fine("Done finding shemas");
		return DbTools.sortedList(schemaList);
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
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Relies on the interface default returning a map this method may modify. Each call
		// creates new syntax objects for the two replaced step types.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinFullOuterSql());
		res.put(ProbabilitySample.class, new ProbabilitySamplePostgreSql());
		return res;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		Map<String, Integer> res = new LinkedHashMap<>();
		// Each call builds a new ordered map from type name to a java.sql.Types code. For example,
		// a lookup of "BIGINT" yields Types.DOUBLE and "SMALLINT" yields Types.INTEGER.
		res.put("BIGINT", Types.DOUBLE);
		res.put("BOOLEAN", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DOUBLE PRECISION", Types.DOUBLE);
		res.put("INTEGER", Types.INTEGER);
		res.put("NUMERIC", Types.NUMERIC);
		res.put("REAL", Types.DOUBLE);
		res.put("SMALLINT", Types.INTEGER);
		res.put("TEXT", Types.VARCHAR);
		res.put("TIME", Types.TIME);
		res.put("TIMESTAMP", Types.TIMESTAMP);
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();

		// Only the value is turned into a literal, while col is inserted as given, so it must
		// already be valid SQL. For example, col name and val a% give name SIMILAR TO followed by
		// the literal form of a%.
		filterSyntax.put(Filter.FilterCondition.MATCHES, (col, val) -> col + " SIMILAR TO " + literal(val));
		return filterSyntax;
	}

	/** PostgreSQL replaces only the first match unless told to replace them all ('g'), as the other dialects do. */
	@Override
	public String generateReplaceExpr(String column, String replaceWhat, String replaceBy) {
		// The column goes through quote() as an identifier, while the pattern and replacement go
		// through literal(). For column x, pattern a and replacement b, the result is
		// REGEXP_REPLACE with the quoted x, the two literals and the 'g' flag.
		return String.format("REGEXP_REPLACE(%s, %s, %s, 'g')", quote(column), literal(replaceWhat), literal(replaceBy));
	}

	@Override
	public int getRankFunctionReturnType() {
		return 7;
	}
}
