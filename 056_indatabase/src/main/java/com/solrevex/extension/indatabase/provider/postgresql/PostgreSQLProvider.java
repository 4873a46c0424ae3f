/*
 * Describes PostgreSQL to the in-database extension as a single enum instance that registers
 * itself with DatabaseProviderFactory for JDBC URLs starting with "jdbc:postgresql:" when the
 * class is first initialized. It lists the offered aggregate functions and reads schema and table
 * names from information_schema through a DatabaseHandler. It adjusts the default SQL generation
 * by swapping in a PostgreSQL join syntax and rendering the MATCHES filter with SIMILAR TO. The
 * aggregate map is built once in the static initializer and shared by every caller.
 */
package com.solrevex.extension.indatabase.provider.postgresql;

import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.postgresql.JoinPostgreSql;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * A single-constant enum, so INSTANCE is the only provider object and is the one handed to the
 * factory.
 */
public enum PostgreSQLProvider implements DatabaseProvider {
	INSTANCE;

	private static final String PROVIDER_ID = "postgresql";
	/**
	 * Keyed by function name; LinkedHashMap keeps the order of the array below, so iteration
	 * yields ARRAY_AGG first and VAR_SAMP last, and a repeated name would replace the earlier
	 * definition but keep its first position.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {
		// Runs once, on class initialization, so the factory learns of this provider only after
		// something first touches the enum.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 60, "jdbc:postgresql:"));
		FunctionDefinition[] fs = {

				// aggregate
				new FunctionDefinition("ARRAY_AGG",
						"concatenate (into array)",
						"input values, including nulls, concatenated into an array",
						5),
				new FunctionDefinition("AVG",
						"average",
						"the average (arithmetic mean) of all input values",
						-1000),
				new FunctionDefinition("AVG(DISTINCT)",
						"average (distinct rows)",
						"the average of the distinct values of the argument.",
						-1000),
				new FunctionDefinition("BIT_AND",
						"bitwise and",
						"the bitwise AND of all non-null input values, or null if none",
						-1000),
				new FunctionDefinition("BIT_OR",
						"bitwise or",
						"the bitwise OR of all non-null input values, or null if none",
						-1000),
				new FunctionDefinition("BOOL_AND",
						"logical and",
						"true if all input values are true, otherwise false",
						6),
				new FunctionDefinition("BOOL_OR",
						"logical or",
						"true if at least one input value is true, otherwise false",
						6),
				new FunctionDefinition("COUNT",
						"count",
						"number of input rows",
						3),
				new FunctionDefinition("COUNT(DISTINCT)",
						"count (distinct rows)",
						"the count of a number of different values.",
						3),
				new FunctionDefinition("EVERY",
						"every",
						"equivalent to bool_and",
						6),
				new FunctionDefinition("JSON_AGG",
						"concatenate (into JSON)",
						"aggregates values as a JSON array",
						5),
				new FunctionDefinition("MAX",
						"maximum",
						"maximum value of expression across all input values",
						-1000),
				new FunctionDefinition("MIN",
						"minimum",
						"minimum value of expression across all input values",
						-1000),
				new FunctionDefinition("STRING_AGG",
						"concatenate (into Postrge string)",
						"input values concatenated into a string, separated by delimiter",
						5),
				new FunctionDefinition("SUM",
						"sum",
						"sum of expression across all input values",
						-1000),
				new FunctionDefinition("XMLAGG",
						"concatenate (into XML)",
						"concatenation of XML values",
						5),
			new FunctionDefinition("STDDEV_POP",
					"standard deviation",
					"population standard deviation of the input values",
					-1000),
			new FunctionDefinition("STDDEV_SAMP",
					"sample standard deviation",
					"sample standard deviation of the input values",
					-1000),
				new FunctionDefinition("VAR_POP",
						"variance",
						"population variance of the input values (square of the population standard deviation)",
						-1000),
				new FunctionDefinition("VAR_SAMP",
						"sample variance",
						"sample variance of the input values (square of the sample standard deviation)",
						-1000)};
		// forEachOrdered keeps insertion in array order, which the LinkedHashMap then preserves.
		Stream.of(fs).forEachOrdered(f -> {
			FunctionDefinition definition = AGGREGATEFUNCTIONS.put(f.getName(), f);
		});
	}

	@Override
	public String getEnclosingCharacter() {
		// Identifiers are quoted with double quotes, as PostgreSQL requires for names with mixed
		// case or special characters.
		return "\"";
	}


    @Override
    public List<String> getSchemaNames(DatabaseHandler internalDBHandler) throws SQLException {
        List<String> schemaList = new ArrayList<>();
        // The two excluded schemas hold PostgreSQL's system catalog and the SQL-standard metadata
        // views, so only user schemas are returned.
        String sqlQuery = "SELECT schema_name FROM information_schema.schemata WHERE schema_name NOT IN ('pg_catalog', 'information_schema')";

        try (Statement st = internalDBHandler.createStatement(false, false);
             ResultSet rs = st.executeQuery(sqlQuery)) {
            while (rs.next()) {
                schemaList.add(rs.getString(1));
            }
        }
        return DbTools.sortedList(schemaList);
    }

	@Override
	public List<String> getTableNames(DatabaseHandler internalDBHandler, String schemaName) throws SQLException {
		List<String> tableList = new ArrayList<>();
		// The schema is bound as a parameter, not spliced into the SQL, so quotes in it cannot
		// break the query; information_schema.tables also lists views and no table_type filter is
		// applied, so view names come back too, and an unknown schema yields an empty list.
		String sqlQuery = "SELECT table_name FROM information_schema.tables WHERE table_schema = ?";

		LOGGER.fine(String.format("Finding tables in schema '%s'", schemaName));
		try (PreparedStatement st = internalDBHandler.createPreparedStatement(sqlQuery, false)) {
			st.setString(1, schemaName);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					tableList.add(rs.getString(1));
				}
			}
		}
		LOGGER.fine(String.format("Done finding tables in schema '%s'", schemaName));
		return DbTools.sortedList(tableList);
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public Map<String, FunctionDefinition> getAggregationFunctions() {
		// Returns the shared static map itself, so a change made by one caller is seen by every
		// later caller.
		return AGGREGATEFUNCTIONS;
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the interface's default mapping and replaces only the Join entry; every
		// other step keeps its default syntax.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinPostgreSql());
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();
		// SIMILAR TO must match the whole column value using SQL regular-expression syntax; the
		// value is passed through literal before being appended after the column name.
		filterSyntax.put(Filter.FilterCondition.MATCHES, (col, val) -> col + " SIMILAR TO " + literal(val));
		return filterSyntax;
	}

	public static final Logger LOGGER = Logger.getLogger(PostgreSQLProvider.class.getName());

}
