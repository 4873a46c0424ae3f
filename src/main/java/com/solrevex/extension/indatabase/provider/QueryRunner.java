package com.solrevex.extension.indatabase.provider;

import com.solrevex.extension.indatabase.PluginInitInDatabaseProcessing;
import com.solrevex.tools.LogService;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * AutoCloseable, so callers can use try-with-resources, as getTableNames does; close narrows the
 * thrown type to SQLException.
 */
public interface QueryRunner extends AutoCloseable {
	/**
	 * Run a query, return results
	 *
	 * @param sql
	 * 		the SQL to run
	 * @return the results
	 * @throws SQLException
	 * 		on errors
	 * @throws InterruptedException
	 * 		if the thread is interrupted
	 */
	IndbResultSet executeQuery(String sql) throws SQLException, InterruptedException;

	/**
	 * Run a statement
	 *
	 * @param sql
	 * 		the SQL to run
	 * @throws SQLException
	 * 		on errors
	 * @throws InterruptedException
	 * 		if the thread is interrupted
	 */
	void execute(String sql) throws SQLException, InterruptedException;

	/**
	 * Try to cancel a query
	 *
	 * @throws SQLException
	 * 		on errors
	 */
	void cancel() throws SQLException;

	/**
	 * Close any open resources
	 *
	 * @throws SQLException
	 * 		on errors
	 */
	@Override
	void close() throws SQLException;

	/**
	 * If SQL statement logging is enabled, log the SQL statement at the configured level.
	 *
	 * @param statement
	 * 		the query or statement about to be submitted
	 * @param isQuery
	 * 		if this SQL statement is a query
	 */
	default void logStatement(String statement, boolean isQuery) {
		// The level is read on every call, so a change in the setting applies to the next
		// statement.
		Level level = PluginInitInDatabaseProcessing.getLogLevel();
		// Level.OFF disables logging entirely and skips building the message; otherwise the full
		// SQL text is logged.
		if (Level.OFF != level) {
			String message = String.format("Submitting %s: %s", isQuery ? "query" : "statement", statement);
			LogService.getRoot().log(level, message);
		}
	}
}
