/*
 * Describes the Snowflake dialect. The static block registers the single instance with
 * DatabaseProviderFactory under "jdbc:snowflake:" and builds an eleven-entry aggregate table. A
 * project level sits above schemas: projects come from SHOW DATABASES, schemas from SHOW SCHEMAS
 * IN a project, and tables from SHOW TABLES IN project.schema. Each of these falls back to the
 * interface's overload when no project is given. String literals are escaped with backslashes, and
 * the LIKE filters pair that escaping with an explicit ESCAPE clause.
 */
package com.solrevex.extension.indatabase.provider.snowflake;

import com.google.api.client.util.Strings;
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
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;
import com.solrevex.extension.indatabase.sql.snowflake.ProbabilitySampleSnowflakeSql;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.OperatorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public enum SnowflakeProvider implements DatabaseProvider {

	INSTANCE;
	private static final String PROVIDER_ID = "snowflake";

	/**
	 * Filled once during class initialization, kept in declaration order, and handed out as one
	 * shared mutable map.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {

		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory
				.DatabaseProviderDescriptor(INSTANCE,
				80,
				"jdbc:snowflake:"));
		FunctionDefinition[] aggregationFunctions = {
				new FunctionDefinition("AVG", "average", "Return the average value of the argument.", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "Return the average of the distinct values of the argument.", -1000),
				new FunctionDefinition("COUNT", "count", "Return a count of the number of rows returned.", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "Return the count of a number of different values.", 3),
				new FunctionDefinition("MAX", "maximum", "Return the maximum value.", -1000),
				new FunctionDefinition("MIN", "minimum", "Return the minimum value.", -1000),
				new FunctionDefinition("STDDEV_POP", "standard deviation", "Return the population standard deviation.", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation", "Return the sample standard deviation.", -1000),
				new FunctionDefinition("SUM", "sum", "Return the sum.", -1000),
				new FunctionDefinition("VAR_POP", "variance", "Return the population standard variance.", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "Return the sample variance.", -1000),
		};
		Stream.of(aggregationFunctions).forEachOrdered(val -> AGGREGATEFUNCTIONS.put(val.getName(), val));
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
	public boolean supportsProjects() {
		return true;
	}

	@Override
	public List<String> getProjectNames(CachedDatabaseHandler handler) throws SQLException {
		// The second column of each row is taken as the database name, so the list depends on the
		// column order of the SHOW DATABASES output. The try-with-resources closes the connection,
		// statement and result set even on failure.
		List<String> dbList = new ArrayList<>();
		String sqlQuery = "SHOW DATABASES";
		LOGGER.fine("Finding databases");
		try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler();
			 Statement st = dbHandler.createStatement(false, false);
			 ResultSet rs = st.executeQuery(sqlQuery)) {
			while (rs.next()) {
				dbList.add(rs.getString(2));
			}
		}
		LOGGER.fine("Done finding databases");
		return DbTools.sortedList(dbList);
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler, String projectName) throws SQLException {
		// A null or empty project name goes to the one-argument overload, which this enum does not
		// override, so the interface's default listing applies; otherwise the project name is
		// quoted as an identifier.
		if (Strings.isNullOrEmpty(projectName)) {
			return getSchemaNames(handler);
		}
		List<String> schemas = new ArrayList<>();
		String sqlQuery = "SHOW SCHEMAS IN " + quote(projectName);
		LOGGER.fine(() -> String.format("Finding shemas in '%s'", projectName));
		try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler();
			 Statement st = dbHandler.createStatement(false, false);
			 ResultSet rs = st.executeQuery(sqlQuery)) {
			while (rs.next()) {
				schemas.add(rs.getString(2));
			}
		}
		LOGGER.fine(() -> String.format("Done finding shemas in '%s'", projectName));
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String projectName, String schemaName) throws
			SQLException,
			OperatorException {
		// Without a project, the two-argument overload from the interface lists the tables of
		// schemaName alone.
		if (Strings.isNullOrEmpty(projectName)) {
			return getTableNames(handler, schemaName);
		}
		List<String> schemas = new ArrayList<>();
		// Both names are quoted separately, so each part of project.schema is its own identifier.
		// The second column of each row is collected as the table name.
		String sqlQuery = String.format("SHOW TABLES IN %s.%s", quote(projectName), quote(schemaName));
		LOGGER.fine(() -> String.format("Finding tables in schema '%s'.'%s'", projectName, schemaName));
		try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler();
			 Statement st = dbHandler.createStatement(false, false);
			 ResultSet rs = st.executeQuery(sqlQuery)) {
			while (rs.next()) {
				schemas.add(rs.getString(2));
			}
		}
		LOGGER.fine(() -> String.format("Done finding tables in schema '%s'.'%s'", projectName, schemaName));
		return DbTools.sortedList(schemas);
	}

	/**
	 * Backslashes must be doubled before the enclosing characters get their prefix. In the reverse
	 * order, the newly added prefix backslash would itself be doubled and no longer escape
	 * anything. For example, a\b becomes a\\b.
	 */
	@Override
	public String escapeLiteral(String val) {
		// val must not be null. Backslashes are doubled, then each enclosing character is prefixed
		// with a backslash instead of being doubled.
		return val.replace("\\", "\\\\").replace(getLiteralEnclosingCharacter(), "\\" + getLiteralEnclosingCharacter());
	}

	/**
	 * Backslashes are doubled first for the same reason as in escapeLiteral, so the backslashes
	 * added before % and _ are not doubled again. For example, 50%_x becomes 50\%\_x. A null str
	 * throws NullPointerException.
	 */
	@Override
	public String escapeLikeExpr(String str) {
		// One backslash, which escapeLiteral doubles. For example, "a_b" becomes a\\_b in the SQL
		// text, and the Snowflake string literal reduces that to a\_b, matching the escape
		// character declared below.
		return str.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		Map<Filter.FilterCondition, BiFunction<String, String, String>> res = DatabaseProvider.super.getFilterSyntax();
		// CONTAINS wraps the escaped value in % on both sides: val 5% gives the pattern %5\%%. The
		// Java text ESCAPE '\\\\' puts ESCAPE '\\' into the SQL, which Snowflake reads as a single
		// backslash. col itself is inserted unquoted.
		res.put(Filter.FilterCondition.CONTAINS, (col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val) +
				"%") + " ESCAPE '\\\\'");
		res.put(Filter.FilterCondition.DOES_NOT_CONTAIN,
				(col, val) -> col + " NOT LIKE " + literal("%" + escapeLikeExpr(val) + "%") + " ESCAPE '\\\\'");
		// STARTS_WITH appends the wildcard only at the end, so abc turns into abc% before it
		// becomes a literal.
		res.put(Filter.FilterCondition.STARTS_WITH,
				(col, val) -> col + " LIKE " + literal(escapeLikeExpr(val) + "%") + " ESCAPE '\\\\'");
		// ENDS_WITH puts the wildcard only at the front, giving %abc for abc.
		res.put(Filter.FilterCondition.ENDS_WITH,
				(col, val) -> col + " LIKE " + literal("%" + escapeLikeExpr(val)) + " ESCAPE '\\\\'");

		// Here the value is a regular expression, so it goes through literal() without the LIKE
		// escaping.
		res.put(Filter.FilterCondition.MATCHES, (col, val) -> "REGEXP_LIKE(" + col + ", " + literal(val) + ")");
		return res;
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// The interface default map must be modifiable. Only the Join and ProbabilitySample
		// entries are replaced, with new objects on each call.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinFullOuterSql());
		res.put(ProbabilitySample.class, new ProbabilitySampleSnowflakeSql());
		return res;
	}

	@Override
	public boolean supportsRandomSeed() {
		return true;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// A fresh ordered map per call. Here whole-number names such as INTEGER, SMALLINT and
		// TINYINT map to Types.DOUBLE, while NUMERIC keeps Types.NUMERIC.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("BIGINT", Types.DOUBLE);
		res.put("BOOLEAN", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DATETIME", Types.TIMESTAMP);
		res.put("DECIMAL", Types.DOUBLE);
		res.put("DOUBLE PRECISION", Types.DOUBLE);
		res.put("FLOAT", Types.DOUBLE);
		res.put("INTEGER", Types.DOUBLE);
		res.put("NUMERIC", Types.NUMERIC);
		res.put("REAL", Types.DOUBLE);
		res.put("SMALLINT", Types.DOUBLE);
		res.put("STRING", Types.VARCHAR);
		res.put("TEXT", Types.VARCHAR);
		res.put("TIME", Types.TIME);
		res.put("TIMESTAMP", Types.TIMESTAMP);
		res.put("TINYINT", Types.DOUBLE);
		res.put("VARCHAR", Types.VARCHAR);
		return res;
	}
}
