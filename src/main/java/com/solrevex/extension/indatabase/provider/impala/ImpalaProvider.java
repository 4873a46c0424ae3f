/*
 * Generates and runs SQL against Impala through JDBC. The single enum instance registers with
 * DatabaseProviderFactory for URLs starting with "jdbc:impala:" when the class is initialized, and
 * the same static block fills a fixed, ordered table of aggregate functions. The overrides adjust
 * the shared provider defaults with backtick quoting, INSTR-based contains filters, Kudu-backed
 * CREATE TABLE AS statements, Impala sampling and a full-outer join syntax. Query runners come
 * from the default factory and are switched to synchronous DDL before they are returned. Static
 * helpers map JDBC type codes back to Impala type names and report which types Kudu rejects as
 * primary key.
 */
package com.solrevex.extension.indatabase.provider.impala;

import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.QueryRunner;
import com.solrevex.extension.indatabase.sql.SqlSyntax;
import com.solrevex.extension.indatabase.sql.impala.SampleImpala;
import com.solrevex.extension.indatabase.sql.shared.JoinFullOuterSql;

import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Cloudera Impala (officially, a massive parallel processing SQL query engine) JDBC based provider.
 *
 */
public enum ImpalaProvider implements DatabaseProvider {
	/**
	 * The single instance; the static block below passes it to the factory, so the provider is
	 * registered as part of this enum's class initialization.
	 */
	INSTANCE;

	private static final String PROVIDER_ID = "impala";
	/**
	 * Keyed by function name in insertion order. getAggregationFunctions hands out this same
	 * mutable map, so a change made by one caller is seen by every later caller.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();
	static {
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 10, "jdbc:impala:"));
		FunctionDefinition[] fs = new FunctionDefinition[]{
				new FunctionDefinition("avg", "average", "Return the average value of the argument.", -1000),
				new FunctionDefinition("avg(distinct)", "average (distinct rows)",
						"Return the average of the distinct values of the argument.", -1000),
				new FunctionDefinition("count", "count", "Return a count of the number of rows returned.", 3),
				new FunctionDefinition("count(distinct)", "count (distinct rows)",
						"Return the count of a number of different values.", 3),
				new FunctionDefinition("group_concat", "group concat",
						"Return a string representing the argument value concatenated together for each row", 5),
				new FunctionDefinition("max", "maximum", "Return the maximum value.", -1000),
				new FunctionDefinition("min", "minimum", "Return the minimum value.", -1000),
				new FunctionDefinition("stddev_pop", "standard deviation", "Return the population standard deviation.", -1000),
				new FunctionDefinition("stddev_samp", "sample standard deviation", "Return the sample standard deviation.", -1000),
				new FunctionDefinition("sum", "sum", "Return the sum.", -1000),
				new FunctionDefinition("variance_pop", "population variance", "Return the population standard variance.", -1000),
				new FunctionDefinition("variance_samp", "sample variance", "Return the sample variance.", -1000)};
		// forEachOrdered keeps the array order in the LinkedHashMap; a later definition whose name
		// is already present would replace the earlier value but keep its position.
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
	public String getEnclosingCharacter() {
		return "`";
	}

	@Override
	public String escapeLiteral(String val) {
		String enclosingChar = getLiteralEnclosingCharacter();
		// Each literal enclosing character gets a backslash in front of it. Backslashes already in
		// val are doubled first, and a null val throws.
		return val.replace("\\", "\\\\").replace(enclosingChar, "\\" + enclosingChar);
	}

	@Override
	public Map<Filter.FilterCondition, BiFunction<String, String, String>> getFilterSyntax() {
		// Starts from the default conditions and replaces only the two contains conditions. For
		// CONTAINS, INSTR gives the 1-based position of the literal in the column, or 0 when it is
		// absent, so > 0 means found.
		Map<Filter.FilterCondition, BiFunction<String, String, String>> filterSyntax = DatabaseProvider.super.getFilterSyntax();

		// override/define contains behaviour
		filterSyntax.put(Filter.FilterCondition.CONTAINS, (col, val) -> String.format(" INSTR(%s, %s) > 0 ", col, literal(val)));
		// The same INSTR call with = 0 selects rows where the value does not occur, e.g. column
		// `name` with val ab keeps rows whose name has no ab in it.
		filterSyntax.put(Filter.FilterCondition.DOES_NOT_CONTAIN, (col, val) -> String.format(" INSTR(%s, %s) = 0 ", col, literal(val)));

		return filterSyntax;
	}

	@Override
	public Map<String, Integer> getDataTypeSuggestions() {
		// A new LinkedHashMap is built on every call, so callers may change it. Its insertion
		// order decides which name getTypeString picks when two names share one JDBC code.
		Map<String, Integer> res = new LinkedHashMap<>();
		res.put("bigint", Types.BIGINT);
		res.put("boolean", Types.BOOLEAN);
		res.put("char(255)", Types.CHAR);
		res.put("date", Types.DATE);
		res.put("decimal", Types.DECIMAL);
		res.put("double", Types.DOUBLE);
		res.put("float", Types.FLOAT);
		res.put("int", Types.INTEGER);
		res.put("real", Types.REAL);
		res.put("smallint", Types.SMALLINT);
		// string comes before varchar(1000), so getTypeString(Types.VARCHAR) returns string.
		res.put("string", Types.VARCHAR);
		res.put("timestamp", Types.TIMESTAMP);
		res.put("tinyint", Types.TINYINT);
		res.put("varchar(1000)", Types.VARCHAR);
		return res;
	}

	@Override
	public String generateCreateTableSql(Table table, DbStep dbStep) {
		// The first output column of the step becomes the Kudu primary key. An empty column list
		// fails here with an IndexOutOfBoundsException. For a table t whose first column is id,
		// the result is CREATE TABLE t  PRIMARY KEY (id)  STORED AS KUDU  AS followed by the
		// step's SELECT.
		String primaryKeys = dbStep.getColumns(this).get(0).getDestCol();
		return String.format("CREATE TABLE %s  PRIMARY KEY (%s)  STORED AS KUDU  AS %s",
				table.toSql(this), primaryKeys, dbStep.toSql(this));
	}

	@Override
	public QueryRunner createQueryRunner(CachedDatabaseHandler handler) throws SQLException {
		// SYNC_DDL=1 makes each DDL statement return only after the new metadata is visible across
		// the cluster, so a table created by one statement can be read by the next.
		QueryRunner queryRunner = DatabaseProvider.super.createQueryRunner(handler);
		try {
			// make sure metadata updates are sync
			queryRunner.execute("SET SYNC_DDL=1");
			return queryRunner;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException("Thread was interrupted while setting SYNC_DDL.", e);
		}
	}

	@Override
	public Map<Class<? extends DbStep>, SqlSyntax<?>> getDbStepToSyntaxMap() {
		// Starts from the default step-to-syntax map and replaces the entries for Sample and Join
		// steps with Impala sampling and a full-outer-join syntax.
		Map<Class<? extends DbStep>, SqlSyntax<?>> res = DatabaseProvider.super.getDbStepToSyntaxMap();
		res.put(Sample.class, new SampleImpala());
		res.put(Join.class, new JoinFullOuterSql());
		return res;
	}

	public static String getInvalidPkTypesString() {
		// Joins the Impala names of the rejected codes, giving boolean, double and float separated
		// by commas. Set.of defines no iteration order, so the order of the names can differ
		// between runs.
		return INVALID_KUDU_PK_TYPES.stream().map(ImpalaProvider::getTypeString).collect(Collectors.joining(", "));
	}

	/**
	 * @return true iff type an allowed PK type for Kudu
	 */
	public static boolean isAllowedKuduPkType(int type) {
		return !INVALID_KUDU_PK_TYPES.contains(type);
	}

	/**
	 * Returns the best match for the JDBC Type.
	 */
	public static String getTypeString(int type) {
		// Builds a fresh suggestion map and scans it in insertion order for the first name whose
		// code equals type. For example, Types.FLOAT gives float, and a code with no entry, such
		// as Types.BLOB, gives UNKNOWN.
		return INSTANCE.getDataTypeSuggestions().entrySet()
				.stream()
				.filter(entry -> entry.getValue() == type)
				.map(Map.Entry::getKey)
				.findFirst().orElse("UNKNOWN");
	}

	/**
	 * JDBC type codes that isAllowedKuduPkType rejects as a Kudu primary key.
	 */
	private static final Set<Integer> INVALID_KUDU_PK_TYPES = Set.of(
			Types.BOOLEAN,
			Types.DOUBLE,
			Types.FLOAT
	);
}
