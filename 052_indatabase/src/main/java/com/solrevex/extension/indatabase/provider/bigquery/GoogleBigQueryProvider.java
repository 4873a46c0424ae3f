/*
 * Describes Google BigQuery to the in-database extension as a SQL dialect provider, and registers
 * itself with DatabaseProviderFactory when the enum class is initialised. It lists projects,
 * datasets and tables. Datasets come through the handler's BigQuery client, and tables come from
 * an INFORMATION_SCHEMA query run through a QueryRunner. It also supplies BigQuery-specific
 * escaping, value formatting, filter and step syntax, type suggestions and aggregate functions on
 * top of the DatabaseProvider defaults. createQueryRunner picks a JDBC runner or a BigQuery API
 * runner depending on the handler's connection, and reads the query-cache parameter that
 * getParameterTypes declares.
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
 * Provider for Google BigQuery.
 *
 *
 */
public enum GoogleBigQueryProvider implements DatabaseProvider{
	/**
	 * The single constant. It already exists when the static block below runs, because enum
	 * constants are created before the rest of the static initialisation.
	 */
	INSTANCE;

	private static final String PROVIDER_ID = "googleBigQuery";

	/**
	 * Keyed by function name, in insertion order, so callers see the functions in the order of the
	 * array below.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {
		// Rank 50 places BigQuery between the allowed bounds 0 and 100 for URL detection; any JDBC
		// URL starting with "jdbc:bigquery:" maps here. A second registration under the same id
		// throws IllegalArgumentException.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 50, "jdbc:bigquery:"));
		FunctionDefinition[] fs = new FunctionDefinition[] {
				new FunctionDefinition("ANY_VALUE", "any", "Returns any value from the input or NULL if there are zero input rows. (non-deterministic)", -1000),
				new FunctionDefinition("ARRAY_AGG", "concatenate (into array)", "Returns an ARRAY of expression values.", 5),
				new FunctionDefinition("ARRAY_CONCAT_AGG", "concatenate arrays (into array)", "Concatenates elements from column of type ARRAY, returning a single ARRAY as a result.", 5),
				new FunctionDefinition("AVG", "average", "Returns the average of non-NULL input values, or NaN if the input contains a NaN.", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "Returns the average of non-NULL, distinct input values, or NaN if the input contains a NaN.", -1000),
				new FunctionDefinition("BIT_AND", "bitwise and", "Performs a bitwise AND operation on column and returns the result.", -1000),
				new FunctionDefinition("BIT_OR", "bitwise or", "Performs a bitwise OR operation on column and returns the result.", -1000),
				new FunctionDefinition("BIT_XOR", "bitwise  xor", "Performs a bitwise XOR operation on column and returns the result.", -1000),
				new FunctionDefinition("COUNT", "count", "Returns the number of rows in the input.", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "Returns the number of distinct, non-null rows in the input.", 3),
				new FunctionDefinition("LOGICAL_AND", "logical and", "Returns the logical AND of all non-NULL values. Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.", 6),
				new FunctionDefinition("LOGICAL_OR", "logical or", "Returns the logical OR of all non-NULL values. Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.", 6),
				new FunctionDefinition("MAX", "maximum", "Returns the maximum value.", -1000),
				new FunctionDefinition("MIN", "minimum", "Returns the minimum value.", -1000),
				new FunctionDefinition("STRING_AGG", "concatenate (into string array)", "Returns a value (either STRING or BYTES) obtained by concatenating non-null values.", 5),
				new FunctionDefinition("SUM", "sum", "Returns the sum of non-null values.", -1000),
				new FunctionDefinition("SUM(DISTINCT)", "sum (distinct rows)", "Returns the sum of non-null, distinct values.", -1000),
				new FunctionDefinition("STDDEV_POP", "standard deviation", "Returns the population (biased) standard deviation of the values. ", -1000),
				new FunctionDefinition("STDDEV_POP(DISTINCT)", "standard deviation (distinct rows)", "Returns the population (biased) standard deviation of the distinct values. ", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation", "Returns the sample (unbiased) standard deviation of the values. ", -1000),
				new FunctionDefinition("STDDEV_SAMP(DISTINCT)", "sample standard deviation (distinct rows)", "Returns the sample (unbiased) standard deviation of the distinct values. ", -1000),
				new FunctionDefinition("VAR_POP", "variance", "Returns the population (biased) variance of the values.", -1000),
				new FunctionDefinition("VAR_POP(DISTINCT)", "variance (distinct rows)", "Returns the population (biased) variance of the distinct values.", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "Returns the sample (unbiased) variance of the values.", -1000),
				new FunctionDefinition("VAR_SAMP(DISTINCT)", "sample variance (distinct rows)", "Returns the sample (unbiased) variance of the distinct values.", -1000),
				new FunctionDefinition("APPROX_COUNT_DISTINCT", "approximate count", "Returns the approximate result for COUNT(DISTINCT column).", -1000),

		};
		// forEachOrdered keeps the array order in the map. A later entry with the same name would
		// replace an earlier one.
		Stream.of(fs).forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public List<String> getProjectNames(CachedDatabaseHandler handler) throws SQLException {
		// A fixed two-entry list. The handler is not consulted.
		return Arrays.asList("<default_project>", "bigquery-public-data");
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler) throws SQLException {
		List<String> schemas = new ArrayList<>();
		LOGGER.fine("Finding schemas");
		// iterateAll walks every page of datasets, not only the first.
		try {
			handler.getBigQuery()
					.listDatasets()
					.iterateAll()
					.forEach(s -> schemas.add(s.getDatasetId().getDataset()));
		} catch (BigQueryException e) {
			// Client failures are rethrown as SQLException so callers handle them like JDBC
			// metadata errors.
			throw new SQLException(e);
		}
		LOGGER.fine("Done finding schemas");
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getSchemaNames(CachedDatabaseHandler handler, String projectName) throws SQLException {
		// A null or empty project falls back to listing datasets of the client's default project.
		if (Strings.isNullOrEmpty(projectName)) {
			return getSchemaNames(handler);
		} else {
			List<String> schemas = new ArrayList<>();
			LOGGER.fine(() -> String.format("Finding shemas in '%s'", projectName));
			try {
				handler.getBigQuery()
					   .listDatasets(projectName)
					   .iterateAll()
					   .forEach(s -> schemas.add(s.getDatasetId().getDataset()));
			} catch (BigQueryException e) {
				throw new SQLException(e);
			}
			LOGGER.fine(() -> String.format("Done finding shemas in '%s'", projectName));
			return DbTools.sortedList(schemas);
		}
	}

	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String schemaName) throws SQLException, OperatorException {
		// A null project makes the query below qualify the tables view with the schema alone.
		return getTableNames(handler, null, schemaName);
	}

	@Override
	public List<String> getTableNames(CachedDatabaseHandler handler, String projectName, String schemaName) throws SQLException, OperatorException {
		List<String> tableList = new ArrayList<>();
		// Project and schema are quoted separately. For project "p" and schema "s" the query reads
		// SELECT TABLE_NAME FROM quote("p").quote("s").INFORMATION_SCHEMA.TABLES.
		String sqlQuery = String.format("SELECT TABLE_NAME FROM %s.INFORMATION_SCHEMA.TABLES",
										Strings.isNullOrEmpty(projectName) ? quote(schemaName) : String.format("%s.%s", quote(projectName), quote(schemaName)));
		// An unset parameter parses as false, so all table types are listed unless the setting is
		// explicitly true.
		if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.tools.db.assist.show_only_standard_tables"))) {
			sqlQuery += String.format(" WHERE TABLE_TYPE = %s", literal("BASE TABLE"));
		}
		LOGGER.fine(() -> String.format("Finding tables in schema '%s'.'%s'", projectName, schemaName));

		// try-with-resources closes the runner even when the query throws.
		try (QueryRunner qR = createQueryRunner(handler)) {
			ExampleSet resultEs = qR
					.executeQuery(sqlQuery)
					.createExampleTable(null)
					.build();

			// The query selects a single column, so the first attribute is TABLE_NAME.
			Attribute onlyAttr = resultEs.getAttributes().allAttributes().next();
			resultEs.forEach(e -> tableList.add(e.getNominalValue(onlyAttr)));
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than swallowed. The interruption can only come
			// from running or building the result, so the list is still empty and an empty result
			// is returned.
			Thread.currentThread().interrupt();
		}
		LOGGER.fine(() -> String.format("Done finding tables in schema '%s'.'%s'", projectName, schemaName));
		return DbTools.sortedList(tableList);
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
		// Starts from the default step syntaxes and replaces only the Join and Union entries.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinMySql());
		res.put(Union.class, new UnionBigQuerySql());
		return res;
	}

	@Override
	public String getEnclosingCharacter() {
		// Backticks enclose identifiers, not string literals.
		return "`";
	}

	@Override
	public String escapeLiteral(String val) {
		// Backslashes are doubled, then the literal enclosing character is prefixed with a backslash.
		return val.replace("\\", "\\\\").replace(getLiteralEnclosingCharacter(), "\\" + getLiteralEnclosingCharacter());
	}

	@Override
	public String escapeLikeExpr(String str) {
		// One backslash before each %, which escapeLiteral then doubles, so
		// "50%" becomes "50\\%" in the generated SQL.
		return str.replace("\\", "\\\\").replace("%", "\\%");
	}

	@Override
	public String format(String val, Column c) {
		// Values that are already literals pass through unchanged. Date-time values are converted
		// from the SolreVex format to the BigQuery format. An unparsable value is kept as given
		// but is still wrapped as a literal.
		if (!isLiteral(val)) {
			int type = DbMetaDataTools.getSolreVexTypeIndex(c.getType());
			// Any type that Ontology treats as a kind of DATE_TIME takes this path. Other types
			// use the default formatting.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
				String dateVal;
				try {
					Date date = DbTools.SOLREVEX_FORMAT_DATE_TIME.get().parse(val);
					dateVal = GoogleBigQueryResultSet.FORMAT_BIGQUERY_DATE_TIME.get().format(date);
				} catch (ParseException e) {
					dateVal = val;
				}
				return literal(dateVal);

			} else {
				return DatabaseProvider.super.format(val, c);
			}
		} else {
			return val;
		}
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// A new map is built on each call, so callers may change it. Insertion order sets the
		// order of the suggestions.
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
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();
		filterSyntax.put(Filter.FilterCondition.MATCHES,
				 (BiFunction<String, String, String>) (col, val) -> "REGEXP_CONTAINS(" + col + ", " + literal("^" + val + "$") + ")");
		return filterSyntax;
	}

	@Override
	public QueryRunner createQueryRunner(CachedDatabaseHandler handler) throws SQLException {
		// A BigQuery source configured through JDBC runs its queries over JDBC. The query-cache
		// setting is not used there.
		if (handler.isDatabaseConnection()) {
			return new JdbcQueryRunner(handler);
		} else {
			Operator nest = handler.getOperator();
			// A non-JDBC handler must carry its operator, since the cache flag is read from it.
			// Without one a NullPointerException with this message is thrown.
			Objects.requireNonNull(nest, "Nest not found when creating query runner.");
			// Reads the flag declared in getParameterTypes, whose default is true.
			return new GoogleBigQueryRunner(handler, nest.getParameterAsBoolean(PARAMETER_USE_QUERY_CACHE));
		}
	}

	@Override
	public boolean supportsProjects() {
		// Enables the project-aware overloads above and the fixed list from getProjectNames.
		return true;
	}

	/**
	 * Parameter key shared by getParameterTypes, which declares it, and createQueryRunner, which
	 * reads it.
	 */
	public static final String PARAMETER_USE_QUERY_CACHE = "use_query_cache";

	@Override
	public List<ParameterType> getParameterTypes() {
		// The default provider parameters come first. The cache flag is appended after them.
		List<ParameterType> types = DatabaseProvider.super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_QUERY_CACHE,
				"Set this to false to disable the remote query cache that stores temporary results. You may want to do that if you expect different results for the same queries, e.g. dropping and re-creating a table with a different structure. Note that this setting only works in case of a BigQuery connection and not a JDBC connection. For more information, please refer to the guide about using cached query results in BigQuery documentation.",
				true,
				true));
		return types;
	}
}
