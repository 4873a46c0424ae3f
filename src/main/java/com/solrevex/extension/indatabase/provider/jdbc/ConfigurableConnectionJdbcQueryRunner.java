package com.solrevex.extension.indatabase.provider.jdbc;

import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A query runner with access to the connection.
 * <p/>
 * The consumer can perform custom settings on the connection.
 *
 */
public class ConfigurableConnectionJdbcQueryRunner extends JdbcQueryRunner {

	/**
	 * Can be used to configure the connection.
	 */
	@FunctionalInterface
	public interface ConnectionConsumerThrowsSQLException {

		/**
		 * Configures the connection.
		 *
		 * @param connection the connection from cached database handler
		 * @throws SQLException if there is any issue with configuring the connection
		 */
		void accept(Connection connection) throws SQLException;
	}

	/**
	 * The consumer runs exactly once, after the superclass has connected and created its
	 * statement. An SQLException from it propagates out of the constructor.
	 */
	public ConfigurableConnectionJdbcQueryRunner(CachedDatabaseHandler handler, ConnectionConsumerThrowsSQLException connectionConsumer) throws SQLException {
		super(handler);
		connectionConsumer.accept(getDatabaseHandler().getConnection());
	}
}
