/*
 * Runs the shared in-database suite against a local PostgreSQL database. It supplies the base
 * class with its driver and URL prefix, port and database, schema, identifier quoting, text type,
 * login failure text and dialect name. It also adds cases only run here: table listing through the
 * Snowflake provider, cached table suggestions, what the Nest refuses, and the sample size limit.
 * The helpers and fields such as nestProcess, retrieve, sql, items, groups, repository and suffix
 * are inherited from the base class.
 */
package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.provider.snowflake.SnowflakeProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeSuggestion;

/** The Nest's operators on the loopback PostgreSQL. */
class PostgreSqlNestTest extends InDatabaseProcessingTest {

	@Override
	List<String> connectionValues() {
		// Each value is a key=value pair for the base class's connection; the host and login are
		// not set here.
		return List.of("jdbc_driver.driver_class=org.postgresql.Driver", "jdbc_driver.urlprefix=jdbc:postgresql://",
				"db_config.port=5432", "db_config.database=solrevex_test");
	}

	@Override
	String schema() {
		return "public";
	}

	@Override
	String quote(String name) {
		// Identifiers are quoted with double quotes.
		return "\"" + name + "\"";
	}

	@Override
	String textType() {
		return "TEXT";
	}

	@Override
	String wrongPasswordMessage() {
		return "password authentication failed";
	}

	@Override
	String dialect() {
		return "postgresql";
	}

	@Test
	void snowflakeListsTheTablesOfASchemaWithoutProject() throws Exception {
		// A JDBC handler on this database paired with the Snowflake provider, so the provider's
		// table listing runs here with an empty project and schema public.
		CachedDatabaseHandler handler = CachedDatabaseHandler.getOrCreateJDBCConnection(connection(), null, SnowflakeProvider.INSTANCE);
		assertTrue(SnowflakeProvider.INSTANCE.getTableNames(handler, "", "public").contains(items));
	}

	@Test
	void tableSuggestionsComeFromTheCacheUntilItIsCleared() throws Exception {
		// connection_entry points at the db entry in the base class's repository.
		Process process = nestProcess(param("connection_entry", "//" + repository + "/db"), retrieve("Retrieve", items), 0);
		Operator retrieve = process.getOperator("Retrieve");
		ParameterTypeSuggestion tables = (ParameterTypeSuggestion) retrieve.getParameterTypes().stream()
				.filter(t -> t.getKey().equals("table_name")).findFirst().orElseThrow();
		ParameterTypeSuggestion schemas = (ParameterTypeSuggestion) retrieve.getParameterTypes().stream()
				.filter(t -> t.getKey().equals("schema_name")).findFirst().orElseThrow();
		assertTrue(schemas.getSuggestions(retrieve, null).contains("public"));
		assertTrue(tables.getSuggestions(retrieve, null).containsAll(List.of(items, groups)));
		// Created after the first lookups above, so only a fresh query can see it.
		sql("CREATE TABLE later_" + suffix + " (id integer)");
		try {
			// Still absent: the handler keeps the earlier answer.
			assertFalse(tables.getSuggestions(retrieve, null).contains("later_" + suffix));
			// what the refresh button does before asking again
			((Nest) process.getOperator("Nest")).getCurrentDbHandler().clearCache();
			assertTrue(tables.getSuggestions(retrieve, null).contains("later_" + suffix));
		} finally {
			sql("DROP TABLE later_" + suffix);
		}
	}

	@Test
	void theNestRefusesStandardOperatorsBreakpointsAndStoringTheRetrievedTable() throws Exception {
		String retrieveAndStore = retrieve("Retrieve", items)
				+ op("store", "Store", param("schema_name", "public") + param("table_name", items) + param("overwrite_mode", "overwrite"))
				+ connect("Retrieve", "example set output", "Store", "example set input");
		// Retrieving a table and storing into that same table fails as soon as the Nest process is
		// built.
		UserError sameTable = assertThrows(UserError.class, () -> nest(retrieveAndStore, 0));
		assertEquals("retrieve_and_store_for_same_table", sameTable.getErrorIdentifier());
		// A core operator inside the Nest is refused when the process runs.
		Process withStandard = nestProcess(param("connection_entry", "//" + repository + "/db"),
				"<operator class=\"core:retrieve\" name=\"Standard\"/>", 0);
		assertEquals("bad_operator_indb_nest", assertThrows(UserError.class, withStandard::run).getErrorIdentifier());
		Process withBreakpoint = nestProcess(param("connection_entry", "//" + repository + "/db"), retrieve("Retrieve", items), 0);
		// A breakpoint after an inner operator also makes the run fail.
		withBreakpoint.getOperator("Retrieve").setBreakpoint(Operator.BREAKPOINT_AFTER, true);
		assertEquals("breakpoints", assertThrows(UserError.class, withBreakpoint::run).getErrorIdentifier());
	}

	@Test
	void limitSampleSizeLimitsEachOutput() throws Exception {
		// The Nest's first output is wired to the retrieve output, with limit_sample_size 2.
		List<ExampleSet> limited = results(nestProcess(param("connection_entry", "//" + repository + "/db") + param("limit_sample_size", "2"),
				retrieve("Retrieve", items) + connect("Retrieve", "example set output", null, "example set 1"), 1).run());
		// The output holds only two rows.
		assertEquals(2, limited.get(0).size());
	}
}
