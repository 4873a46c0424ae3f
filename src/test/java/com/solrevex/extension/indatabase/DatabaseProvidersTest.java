/*
 * Checks the in-database extension without a live database. Select, Filter, Sample,
 * ProbabilitySample and Join steps are nested as DbStep trees, and each provider that
 * DatabaseProviderFactory lists renders them with toSql; the results are compared as exact text.
 * Other tests cover number formatting under a German default locale, escaping of backslashes and
 * LIKE wildcards, and provider detection from a connection's JDBC URL prefix. They also cover
 * declared types and parameters, OperatorMap's replacements, the quick fix for a retrieve, and
 * SQLExpressionParser checking input against a grammar read from a stream.
 */
package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Filter;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.db.step.ProbabilitySample;
import com.solrevex.extension.indatabase.db.step.Sample;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.operator.GenerateAttributes;
import com.solrevex.extension.indatabase.operator.JoinOperator;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.StoreOperator;
import com.solrevex.extension.indatabase.operator.function.SQLExpressionParser;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryProvider;
import com.solrevex.extension.indatabase.quickfix.ReplaceRepositorySourceWithSelectTable;
import com.solrevex.extension.indatabase.quickfix.ReplaceWithIndatabaseOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.preprocessing.filter.AttributeAdd;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.expression.ExpressionParsingException;

/**
 * The dialects' SQL for a filter, a sample and a join (checked as text), their detection from a JDBC URL, and the
 * operator map and parameter faults the Nest rests on.
 */
class DatabaseProvidersTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the extension once, before any provider or operator lookup.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void eachProviderRendersFilterSampleAndJoin() {
		// A Select of id and name from table items in schema s; each step below wraps it, so every
		// dialect shows it as the subquery aliased t1, and the join's second side as t2.
		Select items = Select.builder().source(new Table("s", "items"))
				.columns(List.of(new Column("id", Types.INTEGER), new Column("name", Types.VARCHAR))).build();
		// A CONTAINS filter whose value holds an underscore, which LIKE treats as a wildcard,
		// joined with id > 2 by AND; a sample skipping 5 rows and taking 10; and a full outer join
		// of items with itself on id.
		List<DbStep> steps = List.of(
				Filter.builder().from(items).and(true).filters(List.of(new Filter.FilterRow(new Column("name", Types.VARCHAR),
						Filter.FilterCondition.CONTAINS, "a_b"), new Filter.FilterRow(new Column("id", Types.INTEGER), Filter.FilterCondition.GT, "2"))).build(),
				Sample.builder().from(items).limit(10).offset(5).build(),
				Join.builder().left(items).right(items).type(Join.JoinType.OUTER).keys("id", "id").build());
		// In these Java literals a doubled backslash stands for one character of SQL text; mssql
		// escapes the underscore as [_], impala avoids LIKE with INSTR, and the others put one or
		// two backslashes before it, some adding an ESCAPE clause.
		Map<String, List<String>> expected = Map.ofEntries(
				Map.entry("oracle", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a\\_b%' ESCAPE '\\' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" ORDER BY 1 OFFSET 5 ROWS FETCH NEXT 10 ROWS ONLY",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" FULL OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")),
				Map.entry("mysql", List.of("SELECT `id`, `name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` WHERE `name` LIKE '%a\\_b%' AND `id`>2",
						"SELECT * FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` LIMIT 10 OFFSET 5",
						"WITH `t1` AS (SELECT `id`, `name` FROM `s`.`items`), `t2` AS (SELECT `id`, `name` FROM `s`.`items`) SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM `t1` LEFT JOIN `t2` ON `t1`.`id` = `t2`.`id` UNION ALL SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM `t1` RIGHT JOIN `t2` ON `t1`.`id` = `t2`.`id` WHERE `t1`.`id` IS NULL")),
				Map.entry("impala", List.of("SELECT `id`, `name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` WHERE  INSTR(`name`, 'a_b') > 0  AND `id`>2",
						"SELECT * FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` ORDER BY 1 LIMIT 10 OFFSET 5",
						"SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` FULL OUTER JOIN (SELECT `id`, `name` FROM `s`.`items`) `t2` ON `t1`.`id` = `t2`.`id`")),
				Map.entry("mssql", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a[_]b%' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" ORDER BY 1 OFFSET 5 ROWS FETCH NEXT 10 ROWS ONLY",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" FULL OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")),
				Map.entry("googleBigQuery", List.of("SELECT `id`, `name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` WHERE `name` LIKE '%a_b%' AND `id`>2",
						"SELECT * FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` LIMIT 10 OFFSET 5",
						"WITH `t1` AS (SELECT `id`, `name` FROM `s`.`items`), `t2` AS (SELECT `id`, `name` FROM `s`.`items`) SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM `t1` LEFT JOIN `t2` ON `t1`.`id` = `t2`.`id` UNION ALL SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM `t1` RIGHT JOIN `t2` ON `t1`.`id` = `t2`.`id` WHERE `t1`.`id` IS NULL")),
				Map.entry("postgresql", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a\\_b%' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" LIMIT 10 OFFSET 5",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" FULL OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")),
				Map.entry("databricks", List.of("SELECT `id`, `name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` WHERE `name` LIKE '%a\\\\_b%' AND `id`>2",
						"SELECT * FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` LIMIT 10 OFFSET 5",
						"SELECT COALESCE(`t1`.`id`, `t2`.`id`) `id`, `t1`.`name` FROM (SELECT `id`, `name` FROM `s`.`items`) `t1` FULL OUTER JOIN (SELECT `id`, `name` FROM `s`.`items`) `t2` ON `t1`.`id` = `t2`.`id`")),
				Map.entry("snowflake", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a\\\\_b%' ESCAPE '\\\\' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" LIMIT 10 OFFSET 5",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" FULL OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")),
				Map.entry("embedded", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a\\_b%' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" LIMIT 10 OFFSET 5",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")),
				Map.entry("other", List.of("SELECT \"id\", \"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" WHERE \"name\" LIKE '%a\\_b%' AND \"id\">2",
						"SELECT * FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" LIMIT 10 OFFSET 5",
						"SELECT COALESCE(\"t1\".\"id\", \"t2\".\"id\") \"id\", \"t1\".\"name\" FROM (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t1\" OUTER JOIN (SELECT \"id\", \"name\" FROM \"s\".\"items\") \"t2\" ON \"t1\".\"id\" = \"t2\".\"id\"")));
		// The providers listed must match the expected ids exactly, so a provider added without
		// expected SQL fails here.
		assertEquals(expected.keySet(), Set.of(DatabaseProviderFactory.getOrderedProviderIdList()));
		expected.forEach((id, sql) -> {
			DatabaseProvider provider = DatabaseProviderFactory.getProvider(id);
			// The three steps are rendered in list order, and the provider id is the failure
			// message, naming the dialect whose text differs.
			assertEquals(sql, steps.stream().map(s -> s.toSql(provider)).toList(), id);
		});
	}

	@Test
	void aProbabilitySampleWritesADecimalPointInAGermanLocale() {
		Select items = Select.builder().source(new Table("s", "items")).columns(List.of(new Column("id", Types.INTEGER))).build();
		// A sample that keeps each row with probability 0.25.
		DbStep sample = ProbabilitySample.builder().from(items).probability(0.25).build();
		Locale before = Locale.getDefault();
		// A German locale formats 0.25 with a decimal comma, so the default is switched to check
		// that the SQL still writes a point; the finally block restores it because the default is
		// JVM-wide.
		Locale.setDefault(Locale.GERMANY);
		try {
			for (String id : DatabaseProviderFactory.getOrderedProviderIdList()) {
				// Every listed provider is checked: mssql must write the 25 percent as TOP
				// 25.000000 PERCENT, and all the others compare with 0.250000, both with six
				// decimals.
				String sql = sample.toSql(DatabaseProviderFactory.getProvider(id));
				// MS SQL's TOP takes a percentage
				assertTrue(sql.contains(id.equals("mssql") ? "TOP 25.000000 PERCENT" : "< 0.250000"), id + ": " + sql);
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	void aBackslashInAValueStaysInTheLiteralOfDialectsThatEscapeWithIt() {
		Select items = Select.builder().source(new Table("s", "items")).columns(List.of(new Column("name", Types.VARCHAR))).build();
		// The Java literal is the text C:\tmp\ with two single backslashes.
		DbStep path = Filter.builder().from(items).and(true).filters(List.of(new Filter.FilterRow(new Column("name", Types.VARCHAR),
				Filter.FilterCondition.EQUALS, "C:\\tmp\\"))).build();
		// These four dialects read a backslash in a string literal as an escape, so each one must
		// be doubled.
		for (String id : List.of("impala", "googleBigQuery", "snowflake", "mysql")) {
			String sql = path.toSql(DatabaseProviderFactory.getProvider(id));
			// In SQL text the expected ending is ='C:\\tmp\\', with each backslash doubled.
			assertTrue(sql.endsWith("='C:\\\\tmp\\\\'"), id + ": " + sql);
		}
		// BigQuery's LIKE still gets an escaped %
		DbStep percent = Filter.builder().from(items).and(true).filters(List.of(new Filter.FilterRow(new Column("name", Types.VARCHAR),
				Filter.FilterCondition.CONTAINS, "50%"))).build();
		// The value 50% gives the pattern %50\\%% in SQL text: the percent sign from the value is
		// escaped, and the outer two stay wildcards.
		assertTrue(percent.toSql(GoogleBigQueryProvider.INSTANCE).endsWith("LIKE '%50\\\\%%'"), percent.toSql(GoogleBigQueryProvider.INSTANCE));
	}

	@Test
	void aBackslashInALikeValueIsEscapedForTheLikeToo() {
		Select items = Select.builder().source(new Table("s", "items")).columns(List.of(new Column("name", Types.VARCHAR))).build();
		DbStep path = Filter.builder().from(items).and(true).filters(List.of(new Filter.FilterRow(new Column("name", Types.VARCHAR),
				Filter.FilterCondition.CONTAINS, "C:\\tmp"))).build();
		// For snowflake the backslash is escaped once for LIKE and again for the string literal,
		// so four backslashes reach the SQL text, followed by an ESCAPE clause.
		assertTrue(path.toSql(DatabaseProviderFactory.getProvider("snowflake")).endsWith("LIKE '%C:\\\\\\\\tmp%' ESCAPE '\\\\'"));
		// postgresql doubles the backslash once, giving two in the SQL text.
		assertTrue(path.toSql(DatabaseProviderFactory.getProvider("postgresql")).endsWith("LIKE '%C:\\\\tmp%'"));
	}

	private static ConnectionInformation jdbc(String urlPrefix) {
		// A connection of type jdbc_connectors:jdbc with the arbitrary name c.
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder("c", "jdbc_connectors:jdbc");
		// The jdbc_driver group holds only the urlprefix key, set to the given prefix.
		builder.withKeys("jdbc_driver", List.of(ParameterUtility.getCPBuilder("urlprefix").withValue(urlPrefix).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	@Test
	void dialectIsDetectedFromTheUrlPrefixElseGeneric() {
		// Each JDBC URL prefix maps to the provider id it should be detected as.
		Map<String, String> detected = Map.of("jdbc:mysql://", "mysql", "jdbc:sqlserver://", "mssql", "jdbc:jtds:sqlserver://", "mssql",
				"jdbc:postgresql://", "postgresql", "jdbc:snowflake://", "snowflake", "jdbc:databricks://", "databricks",
				"jdbc:impala://", "impala", "jdbc:oracle:thin:@", "oracle", "jdbc:bigquery://", "googleBigQuery",
				// no dialect claims H2: the generic one, which Snowflake's empty prefix hid
				"jdbc:h2:mem:", "other");
		// The URL is the failure message, naming the prefix that was detected wrongly.
		detected.forEach((url, id) -> assertEquals(id, DatabaseProviderFactory.detectProvider(jdbc(url)).getId(), url));
		// A google-cloud-storage connection, which has no JDBC URL, must be detected as the very
		// GoogleBigQueryProvider.INSTANCE object.
		assertSame(GoogleBigQueryProvider.INSTANCE, DatabaseProviderFactory.detectProvider(new ConnectionInformationBuilder(
				new ConnectionConfigurationBuilder("g", "cloud_connectivity:google-cloud-storage").build()).build()));
	}

	@Test
	void typesAndParametersTheOperatorsRead() throws Exception {
		// BigQuery's STRING casts give text columns
		assertEquals(Types.VARCHAR, GoogleBigQueryProvider.INSTANCE.getDataTypeSuggestions().get("STRING"));
		// a rank is a java.sql.Types value: REAL by default
		assertEquals(Types.REAL, DatabaseProviderFactory.getProvider("other").getRankFunctionReturnType());
		// Parameter types come from a freshly created StoreOperator; overwrite_mode must be
		// declared exactly once.
		List<ParameterType> storeTypes = OperatorService.createOperator(StoreOperator.class).getParameterTypes();
		assertEquals(1, storeTypes.stream().filter(t -> t.getKey().equals("overwrite_mode")).count());
		// orElseThrow fails the test if JoinOperator declares no key_attributes.
		ParameterType keys = OperatorService.createOperator(JoinOperator.class).getParameterTypes().stream()
				.filter(t -> t.getKey().equals("key_attributes")).findFirst().orElseThrow();
		// The value type of the key_attributes list must describe its entries as coming from the
		// right example set.
		assertTrue(((com.solrevex.parameter.ParameterTypeList) keys).getValueType().getDescription().contains("right example set"));
	}

	@Test
	void standardOperatorsHaveTheirInDatabaseReplacement() throws Exception {
		// A standard AttributeAdd instance, built with the operator description of a newly created
		// GenerateAttributes.
		Operator attributeAdd = new AttributeAdd(OperatorService.createOperator(GenerateAttributes.class).getOperatorDescription());
		assertTrue(OperatorMap.canConvertToIndatabase(attributeAdd));
		// OperatorMap names GenerateAttributes as the in-database counterpart of AttributeAdd.
		assertEquals(GenerateAttributes.class, OperatorMap.getIndatabaseOperatorFor(attributeAdd));
		// The standard operator is offered a ReplaceWithIndatabaseOperator quick fix, while a
		// RepositorySource is offered ReplaceRepositorySourceWithSelectTable.
		assertTrue(OperatorMap.getReplacementQuickFix(attributeAdd) instanceof ReplaceWithIndatabaseOperator);
		assertTrue(OperatorMap.getReplacementQuickFix(OperatorService.createOperator(RepositorySource.class))
				instanceof ReplaceRepositorySourceWithSelectTable);
	}

	@Test
	void aRetrieveOfARelativeEntryOutsideAProcessStaysInPlace() throws Exception {
		Nest nest = OperatorService.createOperator(Nest.class);
		RepositorySource retrieve = OperatorService.createOperator(RepositorySource.class);
		// A relative repository entry, in a Nest that belongs to no Process.
		retrieve.setParameter(RepositorySource.PARAMETER_REPOSITORY_ENTRY, "data/items");
		nest.getSubprocess(0).addOperator(retrieve);
		// The anonymous subclass adds applyHere only to call applyInGUIThread directly on the test
		// thread.
		new ReplaceRepositorySourceWithSelectTable(retrieve) {
			void applyHere() {
				applyInGUIThread();
			}
		}.applyHere();
		// The retrieve is still the subprocess's only operator, so the quick fix left it in place.
		assertEquals(List.of(retrieve), nest.getSubprocess(0).getOperators());
	}

	@Test
	void expressionsAreCheckedAgainstTheDialectsGrammar() {
		// the shipped grammar accepts every input
		new SQLExpressionParser(null, List::of, "e", DatabaseProviderFactory.getProvider("postgresql").getGrammarStream())
				.checkSyntax("[price] * 2 || 'x'");
		// A small grammar of whole numbers joined by +, with spaces skipped; EOF makes the whole
		// input take part in the match.
		String grammar = "grammar sums; expression : NUMBER ('+' NUMBER)* EOF ; NUMBER : [0-9]+ ; WS : ' '+ -> skip ;";
		// The grammar is read from a stream, just as the provider's grammar is read from
		// getGrammarStream.
		SQLExpressionParser sums = new SQLExpressionParser(null, List::of, "e",
				new ByteArrayInputStream(grammar.getBytes(StandardCharsets.UTF_8)));
		// 1 + 2 parses without an exception.
		sums.checkSyntax("1 + 2");
		// In 1 + + 2 the first + has no number after it, so checkSyntax throws
		// ExpressionParsingException.
		assertThrows(ExpressionParsingException.class, () -> sums.checkSyntax("1 + + 2"));
	}
}
