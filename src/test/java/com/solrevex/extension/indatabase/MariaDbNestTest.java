package com.solrevex.extension.indatabase;

import java.util.List;

/**
 * The Nest's operators on the loopback MariaDB (MariaDB's driver, given a MySQL URL, which the MySQL dialect claims).
 */
class MariaDbNestTest extends InDatabaseProcessingTest {

	@Override
	List<String> connectionValues() {
		return List.of("jdbc_driver.driver_class=org.mariadb.jdbc.Driver", "jdbc_driver.urlprefix=jdbc:mysql://",
				"db_config.port=3306", "db_config.database=solrevex_test?permitMysqlScheme");
	}

	@Override
	String schema() {
		return "solrevex_test";
	}

	@Override
	String quote(String name) {
		return "`" + name + "`";
	}

	@Override
	String textType() {
		return "CHAR";
	}

	@Override
	String wrongPasswordMessage() {
		return "Access denied";
	}

	@Override
	String dialect() {
		return "mysql";
	}
}
