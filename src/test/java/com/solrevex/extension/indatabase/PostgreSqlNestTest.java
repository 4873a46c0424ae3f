package com.solrevex.extension.indatabase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.provider.snowflake.SnowflakeProvider;

/** The Nest's operators on the loopback PostgreSQL. */
class PostgreSqlNestTest extends InDatabaseProcessingTest {

	@Override
	List<String> connectionValues() {
		return List.of("jdbc_driver.driver_class=org.postgresql.Driver", "jdbc_driver.urlprefix=jdbc:postgresql://",
				"db_config.port=5432", "db_config.database=solrevex_test");
	}

	@Override
	String schema() {
		return "public";
	}

	@Override
	String quote(String name) {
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
		CachedDatabaseHandler handler = CachedDatabaseHandler.getOrCreateJDBCConnection(connection(), null, SnowflakeProvider.INSTANCE);
		assertTrue(SnowflakeProvider.INSTANCE.getTableNames(handler, "", "public").contains(items));
	}
}
