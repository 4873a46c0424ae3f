/*
 * Connects the in-database extension to Google BigQuery by listing projects, datasets (used as
 * schemas), tables and columns, and by supplying the SQL dialect details: aggregation functions,
 * join, union and filter syntax, identifier quoting, literal escaping and date-time formatting.
 * Datasets are listed through the handler's BigQuery client. Table names come from an
 * INFORMATION_SCHEMA query sent through createQueryRunner, which picks a JDBC runner or a native
 * runner depending on the handler. Client errors are rethrown as SQLException. The single enum
 * constant registers itself with DatabaseProviderFactory when the class is initialized.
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
import com.solrevex.extension.indatabase.metadata.DbTableMetaData;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.provider.jdbc.JdbcQueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.bigquery.UnionBigQuerySql;
import com.solrevex.extension.indatabase.sql.mysql.JoinMySql;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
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
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * The Google BigQuery Provider
 */
public enum GoogleBigQueryProvider implements DatabaseProvider {

	/**
	 * The only instance; Java constructs it before the static block below runs, so that block can
	 * register it.
	 */
	INSTANCE;

	/**
	 * Value returned by getId.
	 */
	private static final String PROVIDER_ID = "googleBigQuery";

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public List<String> getProjectNames(final CachedDatabaseHandler handler) throws SQLException, UserError {
		// Both names are fixed and the handler is not consulted, so no other projects are offered
		// here.
		return Arrays.asList("<default_project>", "bigquery-public-data");
	}

	@Override
	public List<String> getSchemaNames(final CachedDatabaseHandler handler) throws SQLException, UserError {
		// Collects dataset names from the client's default project, because no project is passed
		// to listDatasets.
		final List<String> schemas = new ArrayList<>();
		LOGGER.fine("Finding shemas");
		try {
			// iterateAll walks every result page, not just the first, so large projects are listed
			// in full.
			handler.getBigQuery().listDatasets()
			.iterateAll()
			.forEach(s -> schemas.add(s.getDatasetId().getDataset()));
		} catch (BigQueryException e) {
			// Wrapping keeps the client's runtime exception inside the declared SQLException
			// contract.
			throw new SQLException(e);
		}
		LOGGER.fine("Done finding shemas");
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getSchemaNames(final CachedDatabaseHandler handler, final String projectName) throws SQLException, UserError {
		// A null or empty project falls back to the default-project listing above.
		if (Strings.isNullOrEmpty(projectName)) {
			return getSchemaNames(handler);
		}
		final List<String> schemas = new ArrayList<>();
		LOGGER.fine(() -> String.format("Finding shemas in '%s'", projectName));
		try {
			handler.getBigQuery().listDatasets(projectName)
			.iterateAll()
			.forEach(s -> schemas.add(s.getDatasetId().getDataset()));
		} catch (BigQueryException e) {
			throw new SQLException(e);
		}
		LOGGER.fine(() -> String.format("Done finding shemas in '%s'", projectName));
		return DbTools.sortedList(schemas);
	}

	@Override
	public List<String> getTableNames(final CachedDatabaseHandler handler, final String schemaName) throws SQLException, UserError{
		// Passing a null project makes the query use the dataset alone as qualifier.
		return getTableNames(handler, null, schemaName);
	}

	@Override
	public List<String> getTableNames(final CachedDatabaseHandler handler, final String projectName, final String schemaName) throws SQLException, UserError{
		final List<String> tableList = new ArrayList<>();
		// Each name part is quoted separately, so project and dataset stay two identifiers joined
		// by a dot before INFORMATION_SCHEMA.TABLES.
		String sqlQuery = String.format("SELECT TABLE_NAME FROM %s.INFORMATION_SCHEMA.TABLES",
				Strings.isNullOrEmpty(projectName) ? quote(schemaName) : String.format("%s.%s", quote(projectName), quote(schemaName)));
		// Boolean.parseBoolean yields false for a null or non-"true" value, so when the setting is
		// unset, tables of every type, views included, are listed.
		if(Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.tools.db.assist.show_only_standard_tables"))) {
			// Standard tables
			sqlQuery += String.format(" WHERE TABLE_TYPE = %s", literal("BASE TABLE"));
		}
		LOGGER.fine(() -> String.format("Finding tables in schema '%s'.'%s'", projectName, schemaName));
		// try-with-resources closes the runner even when the query or the conversion fails.
		try(final QueryRunner qR = createQueryRunner(handler)) {
			final ExampleSet resultEs = qR.executeQuery(sqlQuery)
					.createExampleTable(null)
					.build();
			// The query selects only TABLE_NAME, so the first attribute is that column.
			final Attribute onlyAttr = resultEs.getAttributes().allAttributes().next();
			resultEs.forEach(e -> tableList.add(e.getNominalValue(onlyAttr)));
		} catch (OperatorException e) {
			throw new SQLException(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the method goes on to return whatever names were
			// collected so far, possibly none.
			Thread.currentThread().interrupt();
		}
		LOGGER.fine(() -> String.format("Done finding tables in schema '%s'.'%s'", projectName, schemaName));
		return DbTools.sortedList(tableList);
	}

	@Override
	public List<Attribute> getColumnMetaData(final CachedDatabaseHandler handler, final String projectName, final String schemaName,
                                             final String tableName) throws SQLException, UserError {
		// Without a project, the overload that takes only schema and table is used.
		if (Strings.isNullOrEmpty(projectName)) {
			return getColumnMetaData(handler, schemaName, tableName);
		}
		LOGGER.fine(() -> String.format("Finding columns in table '%s'.'%s'.'%s'", projectName, schemaName, tableName));
		// The implementation gets one fully qualified three-part name, each part quoted on its
		// own.
		final List<Attribute> attrs = getColumnMetaDataImpl(handler, quote(projectName) + "." + quote(schemaName) + "." + quote(tableName));
		LOGGER.fine(() -> String.format("Done finding columns in table '%s'.'%s'.'%s'", projectName, schemaName, tableName));
		return attrs;
	}

	/**
	 * Insertion-ordered catalogue keyed by each definition's name; getAggregationFunctions hands
	 * out this same map, so any change a caller makes is seen by all callers.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {
		// Runs once, on class initialization; 50 and the JDBC URL prefix are passed to the
		// factory's descriptor as given.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 50, "jdbc:bigquery:"));

		// Entries with a (DISTINCT) suffix are separate definitions with their own keys, so each
		// distinct variant can be picked on its own.
		final FunctionDefinition[] fs = {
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
				new FunctionDefinition("LOGICAL_AND", "logical and", "Returns the logical AND of all non-NULL values. " +
						"Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.", 6),
				new FunctionDefinition("LOGICAL_OR", "logical or", "Returns the logical OR of all non-NULL values. " +
						"Returns NULL if there are zero input rows or expression evaluates to NULL for all rows.", 6),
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

		// forEachOrdered keeps the array order in the LinkedHashMap; a repeated name would replace
		// the earlier entry.
		Stream.of(fs)
		.forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public Map<String, FunctionDefinition> getAggregationFunctions() {
		return AGGREGATEFUNCTIONS;
	}

	@Override
	public boolean supportsInfinity() {
		// Reports that this provider does not handle infinite values.
		return false;
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the interface's default step syntaxes and replaces only the join and union
		// entries.
		final Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		// Joins reuse the MySQL join syntax rather than a BigQuery-specific one.
		res.put(Join.class, new JoinMySql());
		res.put(Union.class, new UnionBigQuerySql());
		return res;
	}

	@Override
	public String getEnclosingCharacter() {
		// Backticks enclose identifiers, which is what quote relies on for BigQuery names.
		return "`";
	}

	@Override
	public String escapeLiteral(final String val) {
		// Backslashes are doubled before the enclosing character is escaped; in the reverse order
		// the backslash just added before that character would be doubled too, leaving the
		// character itself unescaped.
		return val.replace("\\", "\\\\").replace(getLiteralEnclosingCharacter(), "\\" + getLiteralEnclosingCharacter());
	}

	/**
	 * Unlike escapeLiteral, this escapes percent signs and leaves the literal enclosing character
	 * alone.
	 */
	@Override
	public String escapeLikeExpr(final String str) {
		// One backslash before each %, which escapeLiteral then doubles, so
		// 50% becomes 50\\% in the generated SQL.
		return str.replace("\\", "\\\\").replace("%", "\\%");
	}

	@Override
	public String format(String val, Column c) {
		// Date and time values given in the SolreVex format are converted to the GoogleBigQuery format; other input is used as is
		final int type = DbTableMetaData.getSolreVexTypeIndex(c.getType());
		// Only types in the date-time family get the conversion; every other type goes to the
		// interface default.
		if(Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
			String dateVal;
			try {
				final Date date = DbTools.SOLREVEX_FORMAT_DATE_TIME.get().parse(val);
				dateVal = GoogleBigQueryResultSet.FORMAT_BIGQUERY_DATE_TIME.get().format(date);
			} catch (ParseException e) {
				// Input that is not in the SolreVex date-time format is passed through unchanged
				// but is still wrapped as a literal.
				dateVal = val;
			}
			// Both the converted value and a passed-through value go through literal, so the
			// result is always a quoted SQL string.
			return literal(dateVal);
		}
		return DatabaseProvider.super.format(val, c);
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		final Map<String, Integer> res = new LinkedHashMap<>();
		// Type names offered for new columns, each mapped to a java.sql.Types code; as listed,
		// BIGNUMERIC maps to DOUBLE and BOOL to VARCHAR.
		res.put("BIGNUMERIC",	Types.DOUBLE);
		res.put("BOOL", 		Types.VARCHAR);
		res.put("DATE",			Types.DATE);
		res.put("DATETIME", 	Types.TIMESTAMP);
		res.put("FLOAT64", 		Types.DOUBLE);
		res.put("INT64", 		Types.INTEGER);
		res.put("NUMERIC", 		Types.NUMERIC);
		res.put("STRING", 		Types.VARCHAR);
		res.put("TIME",			Types.TIME);
		res.put("TIMESTAMP",	Types.TIMESTAMP);
		// A new map is built on each call, so callers can change it without affecting later calls.
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String,String,String>> getFilterSyntax(){
		// Starts from the default filter syntax and overrides only MATCHES.
		final Map<Filter.FilterCondition, BiFunction<String,String,String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();
		// Anchoring with ^ and $ makes REGEXP_CONTAINS match the whole value, so a value of ab.*
		// becomes the pattern ^ab.*$ and cab fails; the value is used as a regular expression, not
		// escaped for regex.
		filterSyntax.put(Filter.FilterCondition.MATCHES, 		(col, val) -> "REGEXP_CONTAINS(" + col + ", " + literal("^" + val + "$") + ")");
		return filterSyntax;
	}

	@Override
	public QueryRunner createQueryRunner(final CachedDatabaseHandler handler) throws SQLException, UserError{

		// A handler with a database connection is run through JDBC; any other handler uses the
		// native BigQuery runner.
		if (handler.isDatabaseConnection()) {
			return new JdbcQueryRunner(handler);
		} else {
			return new GoogleBigQueryRunner(handler);
		}
	}

	@Override
	public boolean supportsProjects() {
		// Tells callers to use the project-aware overloads above.
		return true;
	}
}
