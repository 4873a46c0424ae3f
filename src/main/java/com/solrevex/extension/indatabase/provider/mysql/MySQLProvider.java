/*
 * A single-instance enum that describes MySQL to the in-database extension and registers itself
 * with DatabaseProviderFactory for the "jdbc:mysql:" prefix when the class is initialized. It
 * lists user schemas with SHOW DATABASES and tables through INFORMATION_SCHEMA, filtering and
 * sorting the names. It also supplies MySQL-specific SQL details: backtick identifier quoting,
 * backslash escaping in literals, a MySQL join syntax and type suggestions. It offers a fixed
 * catalogue of aggregate functions, which is built once in the static block and shared by every
 * caller.
 */
package com.solrevex.extension.indatabase.provider.mysql;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.mysql.JoinMySql;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.ParameterService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * MySQL provider
 *
 */
public enum MySQLProvider implements DatabaseProvider {

	INSTANCE;

	private static final String PROVIDER_ID = "mysql";

	/**
	 * Insertion-ordered, so callers see the functions in the order of the array built below. It is
	 * returned directly rather than copied.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	/**
	 * Names are lower-cased before lookup, so a server reporting "MySQL" or "SYS" still has those
	 * schemas filtered out.
	 */
	private static final Set<String> SYSTEM_SCHEMAS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("information_schema", "sys", "mysql", "performance_schema")));

	static {
		// INSTANCE is already constructed here, because an enum's constants are initialized before
		// the static blocks that follow them in the source.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 10,
				"jdbc:mysql:"));
		// Each definition takes a name, a display label, a description and a number.
		FunctionDefinition[] fs = {
				new FunctionDefinition("AVG", "average", "Return the average value of the argument.",
						-1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)",
						"Return the average of the distinct values of the argument.", -1000),
				new FunctionDefinition("BIT_AND", "bitwise and",
						"Return bitwise AND.",
						-1000),
				new FunctionDefinition("BIT_OR", "bitwise or",
						"\tReturn bitwise OR.",
						-1000),
				new FunctionDefinition("BIT_XOR", "bitwise xor",
						"Return bitwise XOR.",
						-1000),
				new FunctionDefinition("COUNT", "count", "Return a count of the number of rows returned.",
						3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)",
						"Return the count of a number of different values.", 3),
				new FunctionDefinition("GROUP_CONCAT", "group concat",
						"Return a concatenated string.", 5),
				new FunctionDefinition("JSON_ARRAYAGG", "JSON array",
						"Return result set as a single JSON array.",
						5),
				new FunctionDefinition("MAX", "maximum", "Return the maximum value.", -1000),
				new FunctionDefinition("MIN", "minimum", "Return the minimum value.", -1000),
				new FunctionDefinition("STD", "standard deviation", "Return the population standard deviation." +
						"", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation",
						"Return the sample standard deviation.", -1000),
				new FunctionDefinition("SUM", "sum", "Return the sum.", -1000),
				new FunctionDefinition("VAR_POP", "variance", "Return the population standard variance.",
						-1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "Return the sample variance.",
						-1000)};
		// Keyed by name, in array order. A repeated name would replace the earlier value but keep
		// the earlier position.
		Stream.of(fs).forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler) throws SQLException {
		List<String> schemaList = new ArrayList<>();
		String sqlQuery = "SHOW DATABASES;";
		// Resources close in reverse order: the result set, then the statement, then the handler.
		try (DatabaseHandler dbHandler = handler.getConnectedDatabaseHandler();
			 Statement st = dbHandler.createStatement(false, false);
			 ResultSet rs = st.executeQuery(sqlQuery)) {
			while (rs.next()) {
				String schema = rs.getString(1);
				if (!SYSTEM_SCHEMAS.contains(schema.toLowerCase())) {
					schemaList.add(schema);
				}
			}
		}

		return DbTools.sortedList(schemaList);
	}

	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String schemaName) throws SQLException {
		List<String> tableList = new ArrayList<>();
		// The schema name is embedded through literal() rather than concatenated raw.
		String sqlQuery = String.format("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = %s",
				literal(schemaName));
		// parseBoolean is true only for "true", ignoring case. A missing or other value lists
		// every table type, views included.
		if (Boolean.parseBoolean(
				ParameterService.getParameterValue("solrevex.tools.db.assist.show_only_standard_tables"))) {
			sqlQuery += String.format(" AND TABLE_TYPE = %s", literal("BASE TABLE"));
		}
		LOGGER.fine(() -> String.format("Finding tables in schema '%s'", schemaName));
		try (QueryRunner queryRunner = createQueryRunner(handler)) {
			// The query selects one column, so the first attribute is TABLE_NAME.
			ExampleSet resultEs = queryRunner.executeQuery(sqlQuery).createExampleTable(null).build();
			Attribute onlyAttr = resultEs.getAttributes().allAttributes().next();
			resultEs.forEach(example -> tableList.add(example.getNominalValue(onlyAttr)));
		} catch (OperatorException e) {
			// Wrapped so that callers handle only SQLException.
			throw new SQLException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the method still returns the names collected so
			// far, sorted.
			Thread.currentThread().interrupt();
		}
		LOGGER.fine(() -> String.format("Done finding tables in schema '%s'", schemaName));

		return DbTools.sortedList(tableList);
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
	public boolean supportsInfinity() {
		return false;
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the default mapping and replaces only the Join entry.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinMySql());
		return res;
	}

	@Override
	public String getEnclosingCharacter() {
		return "`";
	}

	/**
	 * Example: a\b becomes a\\b, while a\%c keeps a\%c. The result then goes through the default
	 * escaping.
	 */
	@Override
	public String escapeLiteral(String val) {
		// A backslash escapes in MySQL's literals, so it is doubled, save before % and _, which
		// MySQL keeps as \% and \_ (the LIKE escapes).
		return DatabaseProvider.super.escapeLiteral(val.replaceAll("\\\\(?![%_])", "\\\\\\\\"));
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// Kept in the listed order. Both integer suggestions map to Types.DOUBLE.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("BINARY", Types.VARCHAR);
		res.put("CHAR", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DATETIME", Types.TIMESTAMP);
		res.put("DECIMAL", Types.NUMERIC);
		res.put("DOUBLE", Types.DOUBLE);
		res.put("FLOAT", Types.FLOAT);
		res.put("NUMERIC", Types.NUMERIC);
		res.put("REAL", Types.FLOAT);
		res.put("SIGNED INTEGER", Types.DOUBLE);
		res.put("TIME", Types.TIME);
		res.put("UNSIGNED INTEGER", Types.DOUBLE);
		return res;
	}

	@Override
	public boolean supportsRandomSeed() {
		return true;
	}

	@Override
	public int getRankFunctionReturnType() {
		return Types.REAL;
	}

}
