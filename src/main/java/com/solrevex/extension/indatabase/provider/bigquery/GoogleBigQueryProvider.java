/*
 * Connects the in-database operators to Google BigQuery, both through the native client and
 * through JDBC URLs starting with "jdbc:bigquery:". Loading the enum registers its single instance
 * with DatabaseProviderFactory and fills a fixed table of aggregate functions. Metadata calls list
 * projects, datasets (as schemas) and tables, with table names read by running an
 * INFORMATION_SCHEMA query through the runner from createQueryRunner. The rest adapts the shared
 * SQL generation: identifier and literal escaping, date-time formatting, filter and step syntax,
 * and the use_query_cache parameter that createQueryRunner reads back from the operator.
 */
package com.solrevex.extension.indatabase.provider.bigquery;

import com.google.api.client.util.Strings;
import com.google.cloud.bigquery.BigQueryException;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.Union;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.provider.jdbc.JdbcQueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.bigquery.UnionBigQuerySql;
import com.solrevex.extension.indatabase.sql.mysql.JoinMySql;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Singleton, so DatabaseProviderFactory.detectProvider can hand out INSTANCE directly for every
 * non-JDBC connection.
 */
public enum GoogleBigQueryProvider implements DatabaseProvider {
	INSTANCE;

	private static final String PROVIDER_ID = "googleBigQuery";

	/**
	 * Keyed by function name; the LinkedHashMap keeps the order of the array built below.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	private static final String PARAMETER_USE_QUERY_CACHE = "use_query_cache";

	static {
		// Runs once, when the enum class is initialized; registering the same id twice would
		// throw. Rank 50 lies inside the allowed 0 to 100, and a provider with a lower rank that
		// also claims this prefix would be chosen first.
		DatabaseProviderFactory.registerProvider(
				new DatabaseProviderFactory.DatabaseProviderDescriptor(
						INSTANCE,
						50,
						"jdbc:bigquery:"));

		// BigQuery standard SQL aggregate functions
		FunctionDefinition[] fs = new FunctionDefinition[] { //
				new FunctionDefinition("ANY_VALUE", "any",
						"Returns any value from the input or NULL if there are zero input rows. (non-deterministic)",
						-1000),

				new FunctionDefinition("ARRAY_AGG", "concatenate (into array)",
						"Returns an ARRAY of expression values.", 5),

				new FunctionDefinition("ARRAY_CONCAT_AGG", "concatenate arrays (into array)",
						"Concatenates elements from column of type ARRAY, returning a single ARRAY as a result.", 5),

				new FunctionDefinition("AVG", "average",
						"Returns the average of non-NULL input values, or NaN if the input contains a NaN.", -1000),

				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)",
						"Returns the average of non-NULL, distinct input values, or NaN if the input contains a NaN.",
						-1000),

				new FunctionDefinition("BIT_AND", "bitwise and",
						"Performs a bitwise AND operation on column and returns the result.", -1000),

				new FunctionDefinition("BIT_OR", "bitwise or",
						"Performs a bitwise OR operation on column and returns the result.", -1000),

				new FunctionDefinition("BIT_XOR", "bitwise  xor",
						"Performs a bitwise XOR operation on column and returns the result.", -1000),

				new FunctionDefinition("COUNT", "count", "Returns the number of rows in the input.", 3),

				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)",
						"Returns the number of distinct, non-null rows in the input.", 3),

				new FunctionDefinition("LOGICAL_AND", "logical and",
						"Returns the logical AND of all non-NULL values. Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.",
						6),

				new FunctionDefinition("LOGICAL_OR", "logical or",
						"Returns the logical OR of all non-NULL values. Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.",
						6),

				new FunctionDefinition("MAX", "maximum", "Returns the maximum value.", -1000),

				new FunctionDefinition("MIN", "minimum", "Returns the minimum value.", -1000),

				new FunctionDefinition("STRING_AGG", "concatenate (into string array)",
						"Returns a value (either STRING or BYTES) obtained by concatenating non-null values.", 5),

				new FunctionDefinition("SUM", "sum", "Returns the sum of non-null values.", -1000),

				new FunctionDefinition("SUM(DISTINCT)", "sum (distinct rows)",
						"Returns the sum of non-null, distinct values.", -1000),

				new FunctionDefinition("STDDEV_POP", "standard deviation",
						"Returns the population (biased) standard deviation of the values. ", -1000),

				new FunctionDefinition("STDDEV_POP(DISTINCT)", "standard deviation (distinct rows)",
						"Returns the population (biased) standard deviation of the distinct values. ", -1000),

				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation",
						"Returns the sample (unbiased) standard deviation of the values. ", -1000),

				new FunctionDefinition("STDDEV_SAMP(DISTINCT)", "sample standard deviation (distinct rows)",
						"Returns the sample (unbiased) standard deviation of the distinct values. ", -1000),

				new FunctionDefinition("VAR_POP", "variance",
						"Returns the population (biased) variance of the values.", -1000),

				new FunctionDefinition("VAR_POP(DISTINCT)", "variance (distinct rows)",
						"Returns the population (biased) variance of the distinct values.", -1000),

				new FunctionDefinition("VAR_SAMP", "sample variance",
						"Returns the sample (unbiased) variance of the values.", -1000),

				new FunctionDefinition("VAR_SAMP(DISTINCT)", "sample variance (distinct rows)",
						"Returns the sample (unbiased) variance of the distinct values.", -1000),

				new FunctionDefinition("APPROX_COUNT_DISTINCT", "approximate count",
						"Returns the approximate result for COUNT(DISTINCT column).", -1000),

		};
		// forEachOrdered keeps the array order in the map; an entry with the same name as an
		// earlier one would replace it.
		Stream.of(fs).forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public String getId() {
		// Key under which the factory stores this provider and getProvider finds it again.
		return PROVIDER_ID;
	}

	@Override
	public List<String> getProjectNames(CachedDatabaseHandler handler) throws SQLException {
		// Fixed list; the handler is not consulted.
		return Arrays.asList("<default_project>", "bigquery-public-data");
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler) throws SQLException {
		List<String> schemas = new ArrayList<>();
		LOGGER.fine("Finding shemas");

		try {
			// iterateAll walks every result page, not just the first.
			handler.getBigQuery().listDatasets().iterateAll()
					.forEach(s -> schemas.add(s.getDatasetId().getDataset()));
		} catch (BigQueryException e) {
			// Wrapping keeps the declared contract of throwing only SQLException.
			throw new SQLException(e);
		}
		LOGGER.fine("Done finding shemas");
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler, String projectName) throws SQLException {
		// Null or empty project falls back to the datasets of the connection's own project.
		if (Strings.isNullOrEmpty(projectName)) {
			return getSchemaNames(handler);
		}

		List<String> schemas = new ArrayList<>();
		LOGGER.fine(() -> String.format("Finding shemas in '%s'", projectName));

		try {
			handler.getBigQuery().listDatasets(projectName).iterateAll()
					.forEach(s -> schemas.add(s.getDatasetId().getDataset()));
		} catch (BigQueryException e) {
			throw new SQLException(e);
		}

		LOGGER.fine(() -> String.format("Done finding shemas in '%s'", projectName));
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String schemaName) throws SQLException, OperatorException {
		// A null project makes the query name only the schema.
		return getTableNames(handler, null, schemaName);
	}
	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String projectName, String schemaName) throws SQLException, OperatorException {
		List<String> tableList = new ArrayList<>();

		// For project "p" and schema "s" this yields SELECT TABLE_NAME FROM
		// quote(p).quote(s).INFORMATION_SCHEMA.TABLES; without a project only quote(s) precedes
		// INFORMATION_SCHEMA.
		String sqlQuery = String.format("SELECT TABLE_NAME FROM %s.INFORMATION_SCHEMA.TABLES",
				Strings.isNullOrEmpty(projectName) ? quote(schemaName) : String.format("%s.%s", quote(projectName), quote(schemaName)));

		// Global setting; when true, only rows with TABLE_TYPE 'BASE TABLE' are kept.
		if (Boolean.parseBoolean(
				ParameterService.getParameterValue("solrevex.tools.db.assist.show_only_standard_tables"))) {
			sqlQuery += String.format(" WHERE TABLE_TYPE = %s", literal("BASE TABLE"));
		}
		LOGGER.fine(() -> String.format("Finding tables in schema '%s'.'%s'", projectName, schemaName));


		// The runner is closed by try-with-resources after the result has been read into the
		// example set.
		try (QueryRunner qR = createQueryRunner(handler)) {
			ExampleSet resultEs = qR
					.executeQuery(sqlQuery)
					.createExampleTable(null)
					.build();
			// The query selects exactly one column, so the first attribute is the table name.
			Attribute onlyAttr = resultEs.getAttributes().allAttributes().next();
			resultEs.forEach(e -> tableList.add(e.getNominalValue(onlyAttr)));
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the method then still returns whatever names were
			// collected, possibly none.
			Thread.currentThread().interrupt();
		}

		LOGGER.fine(() -> String.format("Done finding tables in schema '%s'.'%s'", projectName, schemaName));

		return DbTools.sortedList(tableList);
	}

	@Override
	public Map<String, FunctionDefinition> getAggregationFunctions() {
		// Returns the shared map itself, so changes made by a caller are seen by every later
		// caller.
		return AGGREGATEFUNCTIONS;
	}

	@Override
	public boolean supportsInfinity() {
		return false;
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the default mapping and replaces two entries, so put needs the map returned
		// by the default method to be modifiable.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinMySql());
		res.put(Union.class, new UnionBigQuerySql());
		return res;
	}

	@Override
	public String getEnclosingCharacter() {
		// Identifiers are enclosed in backticks.
		return "`";
	}

	@Override
	public String escapeLiteral(String val) {
		// Backslashes are doubled, then each literal enclosing character is prefixed with a backslash.
		return val.replace("\\", "\\\\").replace(getLiteralEnclosingCharacter(), "\\" + getLiteralEnclosingCharacter());
	}

	@Override
	public String escapeLikeExpr(String str) {
		// Each % becomes \% (one backslash, which escapeLiteral then doubles).
		return str.replace("\\", "\\\\").replace("%", "\\%");
	}

	@Override
	public String format(String val, Column c) {
		// Values already written as literals are returned unchanged below.
		if (!isLiteral(val)) {
			// check for datetime column, transform value from SolreVex format to BigQuery format
			int type = DbMetaDataTools.getSolreVexTypeIndex(c.getType());
			// Only date-time columns get special handling; all other types use the default
			// formatting.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
				String dateVal;
				try {
					// A value in SolreVex's date-time format is reparsed into BigQuery's format;
					// a parse failure keeps the value as given.
					Date date = DbTools.SOLREVEX_FORMAT_DATE_TIME.get().parse(val);
					// The parsed date is written again in BigQuery's date-time format before it is
					// quoted.
					dateVal = GoogleBigQueryResultSet.FORMAT_BIGQUERY_DATE_TIME.get().format(date);
				} catch (ParseException e) {
					// value already has BQ datetime format, can be used as-is
					dateVal = val;
				}
				// Whether parsing succeeded or not, the result is enclosed as a literal.
				return literal(dateVal);
			}
			// other types are same as default
			return DatabaseProvider.super.format(val, c);
		}
		return val;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// LinkedHashMap keeps the suggestions in the order they are listed here.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("BIGNUMERIC", Types.DOUBLE);
		res.put("BOOL", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DATETIME", Types.TIMESTAMP);
		res.put("FLOAT64", Types.DOUBLE);
		res.put("INT64", Types.INTEGER);
		res.put("NUMERIC", Types.NUMERIC);
		res.put("STRING", Types.VARCHAR);
		res.put("TIME", Types.TIME);
		res.put("TIMESTAMP", Types.TIMESTAMP);
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax =
				DatabaseProvider.super.getFilterSyntax();
		// MATCHES anchors the pattern so the whole value has to match
		filterSyntax.put(Filter.FilterCondition.MATCHES,
				(col, val) -> "REGEXP_CONTAINS(" + col + ", " + literal("^"+val+ "$") + ")");
		return filterSyntax;
	}

	@Override
	public QueryRunner createQueryRunner(CachedDatabaseHandler handler) throws SQLException {
		// A JDBC connection gets the plain JDBC runner, which ignores the query cache setting.
		if (handler.isDatabaseConnection()) {
			return new JdbcQueryRunner(handler);
		}
		// for BigQuery choose implementation
		Operator nest = handler.getOperator();
		// Without an operator the cache parameter cannot be read, so this throws
		// NullPointerException with the given message.
		Objects.requireNonNull(nest, "Nest not found when creating query runner.");
		// Reads the use_query_cache parameter that getParameterTypes adds to the operator.
		return new GoogleBigQueryRunner(handler, nest.getParameterAsBoolean(PARAMETER_USE_QUERY_CACHE));
	}

	@Override
	public boolean supportsProjects() {
		// Matches getProjectNames and the project-aware schema and table lookups above.
		return true;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Appends to the default parameter list, so that list has to be modifiable.
		List<ParameterType> types = DatabaseProvider.super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_QUERY_CACHE,
				"Set this to false to disable the remote query cache that stores temporary results. You may want to do "
						+ "that if you expect different results for the same queries, e.g. dropping and re-creating a "
						+ "table with a different structure. Note that this setting only works in case of a BigQuery "
						+ "connection and not a JDBC connection. For more information, please refer to "
						+ "the guide about using "
						+ "cached query results in BigQuery documentation.",
				true, true));
		return types;
	}

}
