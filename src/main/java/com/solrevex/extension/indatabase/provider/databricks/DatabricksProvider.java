/*
 * Describes the Databricks SQL dialect to the in-database framework as a singleton enum constant.
 * It supplies the provider id, the quoting of names and literals, a catalog of aggregation
 * functions, the syntax for join steps, and suggested JDBC types for column type names. The
 * provider registers itself with DatabaseProviderFactory in its static initializer, so
 * registration happens when the enum is first loaded. Enum constants are created before the static
 * block runs, so INSTANCE is already set there.
 */
package com.solrevex.extension.indatabase.provider.databricks;

import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public enum DatabricksProvider implements DatabaseProvider {
	INSTANCE;

	private static final String PROVIDER_ID = "databricks";

	/**
	 * List of aggregation functions.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS;

	static {
		// A LinkedHashMap keeps the functions in the order of the array below.
		AGGREGATEFUNCTIONS = new LinkedHashMap<>();
		// Registration passes INSTANCE with the two jdbc strings shown, and runs before the
		// function map is filled below.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 70,
				"jdbc:databricks:", "jdbc::databricks::"));
		// Each entry holds an upper-case name, a label, a description and a priority: -1000 for
		// most, 5 for ARRAY_AGG, COLLECT_LIST and COLLECT_SET, and 3 for COUNT, COUNT(DISTINCT)
		// and COUNT_IF.
		FunctionDefinition[] fs = new FunctionDefinition[]{
				// default priority: -1000
				new FunctionDefinition("ANY", "any",
						"Returns true if at least one value of expr in the group is true.", -1000),
				new FunctionDefinition("ANY_VALUE", "any value",
						"Returns any random value of expr for a group of rows.", -1000),
				// priority: 5
				new FunctionDefinition("ARRAY_AGG", "concatenate (into array)",
						"Returns an array consisting of all values in expr within the group.", 5),
				new FunctionDefinition("AVG", "average",
						"Returns the mean calculated from values of a group.", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)",
						"Returns the mean calculated from distinct values of a group.", -1000),
				new FunctionDefinition("BIT_AND", "bitwise and",
						"Returns the bitwise AND of all input values in the group.", -1000),
				new FunctionDefinition("BIT_OR", "bitwise or",
						"Returns the bitwise OR of all input values in the group.", -1000),
				new FunctionDefinition("BIT_XOR", "bitwise xor",
						"Returns the bitwise XOR of all input values in the group.", -1000),
				new FunctionDefinition("BITMAP_CONSTRUCT_AGG", "bitmap_construct_agg",
						"Returns the bitwise OR of all bit position values in the group. between 0 and 32767 in a group as a BINARY.", -1000),
				new FunctionDefinition("BITMAP_OR_AGG", "bitmap_or_agg",
						"Returns the bitwise OR of all BINARY input values in the group.", -1000),
				new FunctionDefinition("BOOL_AND", "logical and",
						"Returns true if all values in expr are true within the group.", -1000),
				new FunctionDefinition("BOOL_OR", "logical or",
						"Returns true if at least one value in expr is true within the group.", -1000),
				// priority: 5
				new FunctionDefinition("COLLECT_LIST", "collect list",
						"Returns an array consisting of all values in expr within the group.", 5),
				// priority: 5
				new FunctionDefinition("COLLECT_SET", "collect set",
						"Returns an array consisting of all unique values in expr within the group.", 5),
				// priority: 3
				new FunctionDefinition("COUNT", "count",
						"Returns the total number of retrieved rows in a group, including rows containing null.", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)",
						"Returns the total number of retrieved distinct rows in a group, including rows containing null.", 3),
				new FunctionDefinition("COUNT_IF", "count if",
						"Returns the number of true values for the group in expr.", 3),
				new FunctionDefinition("EVERY", "every",
						"Returns true if all values of expr in the group are true.", -1000),
				new FunctionDefinition("FIRST", "first",
						"Returns the first value of expr for a group of rows.", -1000),
				new FunctionDefinition("FIRST_VALUE", "first value",
						"Returns the first value of expr for a group of rows.", -1000),
				new FunctionDefinition("HLL_SKETCH_AGG", "hll_sketch_agg",
						"Returns a HyperLogLog sketch used to approximate a distinct values count.", -1000),
				new FunctionDefinition("HLL_UNION_AGG", "hll_union_agg",
						"Aggregates HyperLogLog sketches for a group of rows.", -1000),
				new FunctionDefinition("KURTOSIS", "kurtosis",
						"Returns the kurtosis value calculated from values of a group..", -1000),
				new FunctionDefinition("LAST", "last",
						"Returns the last value of expr for the group of rows.", -1000),
				new FunctionDefinition("LAST_VALUE", "last value",
						"Returns the last value of expr for the group of rows.", -1000),
				new FunctionDefinition("MAX", "maximum",
						"Returns the maximum value of expr in a group.", -1000),
				new FunctionDefinition("MEAN", "mean",
						"Returns the mean calculated from values of a group.", -1000),
				new FunctionDefinition("MEDIAN", "median",
						"Returns the median calculated from values of a group.", -1000),
				new FunctionDefinition("MIN", "minimum",
						"Returns the minimum value of expr in a group.", -1000),
				new FunctionDefinition("MODE", "mode",
						"Returns the most frequent, not NULL, value of expr in a group.", -1000),
				new FunctionDefinition("SKEWNESS", "skewness",
						"Returns the skewness value calculated from values of a group.", -1000),
				new FunctionDefinition("SOME", "some",
						"Returns true if at least one value of expr in a group is true.", -1000),
				new FunctionDefinition("STD", "std",
						"Returns the sample standard deviation calculated from the values within the group.", -1000),
				new FunctionDefinition("STDDEV", "standard deviation",
						"Returns the population standard deviation calculated from values of a group.", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation",
						"Returns the sample standard deviation calculated from values of a group.", -1000),
				new FunctionDefinition("SUM", "sum",
						"Returns the sum calculated from values of a group.", -1000),
				new FunctionDefinition("TRY_AVG", "try avg",
						"Returns the mean calculated from values of a group, NULL if there is an overflow.", -1000),
				new FunctionDefinition("TRY_SUM", "try sum",
						"Returns the sum calculated from values of a group, NULL if there is an overflow.", -1000),
				new FunctionDefinition("VAR_POP", "variance",
						"Returns the population variance calculated from values of a group.", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance",
						"Returns the sample variance calculated from values of a group.", -1000)
		};
		// Entries are keyed by getName(); a repeated name would replace the earlier definition but
		// keep its first position, so each name must be unique for every entry to survive.
		Stream.of(fs).forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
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
	public String getEnclosingCharacter() {
		// Backtick, the enclosing character for names, distinct from the literal enclosing
		// character used by escapeLiteral.
		return "`";
	}


	/**
	 * val must not be null. Each backslash is doubled and each literal enclosing character gets a
	 * backslash in front. For a string holding just that character, the result is one backslash
	 * followed by the character. Reversing the two steps would put two backslashes before it,
	 * which escape each other and leave the character unescaped.
	 */
	@Override
	public String escapeLiteral(String val) {
		// escape backslashes first so they cannot cancel the quote escaping
		return val.replace("\\", "\\\\").replace(getLiteralEnclosingCharacter(), "\\" + getLiteralEnclosingCharacter());
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the interface default mapping and replaces only the syntax for Join steps,
		// with JoinFullOuterSql; every other step keeps its default.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Join.class, new JoinFullOuterSql());
		return res;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// A new map on each call, in insertion order, from Databricks type names to java.sql.Types
		// codes. BIGINT, DECIMAL and TINYINT map to DOUBLE, SMALLINT maps to INTEGER, and BINARY,
		// BOOLEAN, INTERVAL and VOID map to VARCHAR; a name not listed has no suggestion.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("BIGINT", Types.DOUBLE);
		res.put("BINARY", Types.VARCHAR);
		res.put("BOOLEAN", Types.VARCHAR);
		res.put("DATE", Types.DATE);
		res.put("DECIMAL", Types.DOUBLE);
		res.put("DOUBLE", Types.DOUBLE);
		res.put("FLOAT", Types.FLOAT);
		res.put("INT", Types.INTEGER);
		res.put("INTERVAL", Types.VARCHAR);
		res.put("VOID", Types.VARCHAR);
		res.put("SMALLINT", Types.INTEGER);
		// Both timestamp kinds share the TIMESTAMP code.
		res.put("TIMESTAMP", Types.TIMESTAMP);
		res.put("TIMESTAMP_NTZ", Types.TIMESTAMP);
		res.put("TINYINT", Types.DOUBLE);
		res.put("STRING", Types.VARCHAR);
		return res;
	}

}
