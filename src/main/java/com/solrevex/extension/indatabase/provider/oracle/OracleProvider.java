/*
 * Adapts SQL generation to Oracle. When the enum initializes, it registers with the factory for
 * JDBC URLs starting with jdbc:oracle: and lists twelve aggregate functions. The step-syntax and
 * filter tables both start from the DatabaseProvider defaults, and only selected entries are
 * replaced with Oracle forms. It also reports that DROP TABLE IF EXISTS cannot be used.
 */
package com.solrevex.extension.indatabase.provider.oracle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import com.solrevex.extension.indatabase.db.step.AbsoluteSample;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.mssql.SampleMSSql;
import com.solrevex.extension.indatabase.sql.oracle.AbsoluteSampleOracleSql;
import com.solrevex.extension.indatabase.sql.oracle.ProbabilitySampleOracleSql;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;

/**
 * Oracle Database: samples by ROWNUM and dbms_random, ranges by OFFSET ... FETCH, full outer joins, LIKE with an
 * explicit escape character, no DROP TABLE IF EXISTS.
 */
public enum OracleProvider implements DatabaseProvider {

	INSTANCE;

	private static final String PROVIDER_ID = "oracle";

	/**
	 * Insertion-ordered and keyed by name. It is built once in the static block, and every call of
	 * getAggregationFunctions returns this same instance.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {
		// Runs during class initialization. Unlike the embedded provider's descriptor, this one
		// also passes the URL prefix that the provider claims.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 10,
				"jdbc:oracle:"));
		Stream.of(new FunctionDefinition("AVG", "average", "the average of the values", -1000),
				new FunctionDefinition("COUNT", "count", "number of rows", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "number of different values", 3),
				new FunctionDefinition("LISTAGG", "concatenate", "values concatenated into a string", 5),
				new FunctionDefinition("MAX", "maximum", "the maximum value", -1000),
				new FunctionDefinition("MEDIAN", "median", "the median value", -1000),
				new FunctionDefinition("MIN", "minimum", "the minimum value", -1000),
				new FunctionDefinition("STDDEV_POP", "standard deviation", "population standard deviation", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation", "sample standard deviation", -1000),
				new FunctionDefinition("SUM", "sum", "the sum of the values", -1000),
				new FunctionDefinition("VAR_POP", "variance", "population variance", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "sample variance", -1000))
				.forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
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
		// put is called on the map the default method returns, so that method must hand back a
		// modifiable map each time. Only the four entries below are overridden; the rest stay as
		// the defaults.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinFullOuterSql());
		// Plain samples use the shared MSSql sample syntax, while absolute and probability samples
		// get Oracle-specific classes.
		res.put(Sample.class, new SampleMSSql());
		res.put(AbsoluteSample.class, new AbsoluteSampleOracleSql());
		res.put(ProbabilitySample.class, new ProbabilitySampleOracleSql());
		return res;
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		Map<Filter.FilterCondition, BiFunction<String, String, String>> res = DatabaseProvider.super.getFilterSyntax();
		// Only these four LIKE-based conditions are wrapped; every other condition keeps the
		// default syntax.
		for (Filter.FilterCondition like : new Filter.FilterCondition[] { Filter.FilterCondition.CONTAINS,
				Filter.FilterCondition.DOES_NOT_CONTAIN, Filter.FilterCondition.STARTS_WITH, Filter.FilterCondition.ENDS_WITH }) {
			// The default function is captured before put replaces it, so the lambda calls the
			// default form and not itself. The result is the default text followed by ESCAPE with
			// a backslash. The defaults must contain all four conditions, or apply fails with a
			// NullPointerException when the filter is built.
			BiFunction<String, String, String> ansi = res.get(like);
			res.put(like, (col, val) -> ansi.apply(col, val) + " ESCAPE '\\'");
		}
		// MATCHES becomes Oracle's REGEXP_LIKE call. The value is quoted through literal, while
		// the column text is inserted as given.
		res.put(Filter.FilterCondition.MATCHES, (col, val) -> "REGEXP_LIKE(" + col + ", " + literal(val) + ")");
		return res;
	}

	@Override
	public boolean supportsDropIfExistsSyntax() {
		return false;
	}
}
